/*
 * Checks the live wallpaper path from service to native engine. For a device reporting GL ES 3.0
 * and then 2.0, it builds an engine, runs onCreate and confirms the GL view's renderer is an
 * AppWallpaperRenderer. It then drives a renderer directly and compares the ordered native calls
 * that ShadowAppLib recorded.
 */
package com.torlemex.torlemex.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppWallpaperServiceTest {

    @Before
    public void clearEngineCalls() {
        // The recorded call list is static and outlives each test, so it is cleared first;
        // otherwise the exact-list comparison would fail.
        ShadowAppLib.reset();
    }

    @Test
    public void engineChoosesEsVersionAndRendererReachesEngine() {
        AppWallpaperService service = Robolectric.setupService(AppWallpaperService.class);
        // reqGlEsVersion keeps the major version in its upper 16 bits, so these are ES 3.0 and
        // 2.0; the expected openglversion(3) then openglversion(2) show that the major number is
        // what reaches the engine.
        for (int version : new int[] {0x30000, 0x20000}) {
            ConfigurationInfo info = new ConfigurationInfo();
            info.reqGlEsVersion = version;
            shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
            GLWallpaperService.GLEngine engine = (GLWallpaperService.GLEngine) service.onCreateEngine();
            engine.onCreate(engine.getSurfaceHolder());
            // GLSurfaceView has no getter for its renderer, so the field is read by reflection.
            assertTrue(ReflectionHelpers.getField(engine.glSurfaceView, "mRenderer") instanceof AppWallpaperRenderer);
            engine.onDestroy();
        }
        AppWallpaperRenderer renderer = new AppWallpaperRenderer();
        // Null GL arguments are passed in; the renderer is expected only to forward the size and
        // draw calls to the engine.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 640, 480);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList("openglversion(3)", "openglversion(2)", "Wallpaperreshape(640, 480)", "Wallpaperdisplay()"),
                ShadowAppLib.calls());
    }
}
