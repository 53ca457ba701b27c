/*
 * Checks the path from AppView's input and GL callbacks to the engine. Touches arrive as
 * mouseevent and mousemultimove calls, which the test waits for since they are delivered on the GL
 * thread. The renderer forwards resizes as reshape and frames as display.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppViewTest {

    private AppView view;

    @Before
    public void launch() {
        view = (AppView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.glview);
        ShadowAppLib.reset();
    }

    /**
     * Builds a two-pointer ACTION_MOVE with the given pointer ids, placed at (30, 40) and (50,
     * 60).
     */
    private static MotionEvent twoFingerMove(int id1, int id2) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        int[] ids = {id1, id2};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 30 + 20 * i;
            coords[i].y = 40 + 20 * i;
        }
        // After the pointer arrays come meta state, button state, x and y precision of 1, device
        // id, edge flags, source and flags; all but the precisions are zero.
        return MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchesReachEngineOnGlThread() throws InterruptedException {
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        // ShadowAppLib.await waits up to 5000 ms for the call, since delivery happens on the GL
        // thread rather than in onTouchEvent itself.
        assertEquals("mouseevent(0, 10.0, 20.0, 0, 0)", ShadowAppLib.await("mouseevent", 5000));
        ShadowAppLib.reset();

        // Pointer ids that differ from the pointers' indexes, as after a first finger was lifted.
        view.onTouchEvent(twoFingerMove(2, 3));
        // The expected calls number the fingers by pointer ids 2 and 3, not by indexes 0 and 1,
        // and pair each id with its own coordinates.
        assertNotNull(ShadowAppLib.await("mouseevent(3, 50.0, 60.0, 2, 0)", 5000));
        assertTrue(ShadowAppLib.calls().contains("mousemultimove(2, 30.0, 40.0, 0.0, 0.0, 3, 50.0, 60.0, 0.0, 0.0)"));
        assertTrue(ShadowAppLib.calls().contains("mouseevent(2, 30.0, 40.0, 2, 0)"));
    }

    /**
     * The context factory can't run here: EGLContext's static initializer needs the phone's EGL
     * library. The renderer is what the GL thread calls for each frame and resize.
     */
    @Test
    public void rendererSendsResizesAndFramesToEngine() {
        // mRenderer is GLSurfaceView's private renderer field; reading it by reflection lets the
        // test call the renderer directly, with no GL thread.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("reshape(640, 480)", "display()"), ShadowAppLib.calls());
    }
}
