/*
 * Checks the media scanner that AppInit.setup stores in AppInit.myapp. A file scan keeps its
 * connection open through a completion callback for a different path. The connection is cleared
 * and disconnected once the file's own scan completes. A directory path opens no connection at
 * all.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaScannerConnection;

import com.android.internal.os.BackgroundThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AppInitTest {

    @Test
    public void scannerIndexesFilesOnly() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        new AppInit().setup(activity, activity);
        AppSetup scanner = AppInit.myapp;
        assertNotNull(scanner);

        File song = new File(activity.getFilesDir(), "song.mp3");
        song.createNewFile();
        // The scanner's thread is held until an earlier, dropped scan has ended late.
        CountDownLatch hold = new CountDownLatch(1);
        // While this task blocks the background thread, the scan started below cannot complete, so
        // the stray completion can be delivered first.
        BackgroundThread.getExecutor().execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        scanner.startScan(activity, song.getPath(), "audio/mpeg");
        MediaScannerConnection conn = ReflectionHelpers.getField(scanner, "conn");
        // A completion for a path other than the scanned file must leave the connection open, as
        // the next assertion checks.
        scanner.onScanCompleted(new File(activity.getFilesDir(), "earlier.mp3").getPath(), null);
        assertTrue(conn.isConnected());
        hold.countDown();
        // The scan runs on a background thread, and its completion disconnects.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(scanner, "conn") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(ReflectionHelpers.getField(scanner, "conn"));
        assertFalse(conn.isConnected());

        // A directory is not scanned, so no connection is created.
        scanner.startScan(activity, activity.getFilesDir().getPath(), "audio/mpeg");
        assertNull(ReflectionHelpers.getField(scanner, "conn"));
    }
}
