/*
 * Checks MainActivity's start-up and notification intents against the calls ShadowAppLib records.
 * The GL view fills the layout. The engine receives servicesetup, startmain with the files
 * directory, and setup with the display density, in that order. Both fonts are copied under the
 * files directory, and a NOTIFICATION_UPDATE intent passes its id and data to clearnotification.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void clearEngineCalls() {
        ShadowAppLib.reset();
    }

    @Test
    public void startShowsGlViewCopiesFontsAndStartsEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View layout = activity.findViewById(R.id.mainlayout);
        View glview = activity.findViewById(R.id.glview);
        assertTrue(glview instanceof AppView);
        assertTrue(glview.getWidth() > 0);
        assertEquals(layout.getWidth(), glview.getWidth());
        assertEquals(layout.getHeight(), glview.getHeight());

        String files = activity.getFilesDir().getAbsolutePath();
        float density = activity.getResources().getDisplayMetrics().density;
        // servicesetup comes first, then startmain and setup in the order onCreate makes them.
        assertEquals(Arrays.asList("servicesetup(torlemex)", "startmain(" + files + ")", "setup(MainActivity, " + density + ")"),
                ShadowAppLib.calls());
        assertTrue(new File(files, ".movency2/assets/DejaVuSans.ttf").length() > 0);
        assertTrue(new File(files, ".movency2/assets/NotoColorEmoji.ttf").length() > 0);
    }

    @Test
    public void notificationTapHandsIdAndDataToEngine() {
        Intent intent = new Intent("com.torlemex.torlemex.action.NOTIFICATION_UPDATE")
                .putExtra("notification_id", 7).putExtra("data", new byte[] {1, 2});
        // The activity starts with this intent, so handle_intent receives it from onCreate rather
        // than from onNewIntent.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertTrue(ShadowAppLib.calls().contains("clearnotification(7, [1, 2])"));
    }
}
