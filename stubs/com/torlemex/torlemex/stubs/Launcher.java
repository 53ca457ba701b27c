/*
 * The app's start on this machine: Robolectric stands in for the phone. It launches MainActivity
 * with the launcher intent, prints the screen's views and the calls the engine stand-in received,
 * then closes the activity. Run it with: mvn -q test -Dtest=Launcher
 */
package com.torlemex.torlemex.stubs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torlemex.torlemex.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.create().start().resume().visible().get();
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Engine calls:");
        for (String call : ShadowAppLib.calls()) {
            System.out.println("  " + call);
        }
        controller.pause().stop().destroy();
        System.out.println("MainActivity.isDestroyed = " + MainActivity.isDestroyed);
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
