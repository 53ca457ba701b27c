/*
 * Exercises torlemex with Android services replaced by shadows and engine calls recorded by
 * ShadowAppLib. It covers posting and dismissing message notifications, and the call notification
 * that starts MainActivity. It also covers network location fixes and the rules for preferring one
 * fix over another, and copying packaged assets. The rest checks wake and wifi locks, video and
 * audio metadata, art and first frames, and device facts. A fresh torlemex is built before each
 * test, and the calls its construction made are cleared.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TorlemexTest {

    /**
     * The bytes returned as embedded art by the shadow below, later compared with the file
     * audio_extract_art writes.
     */
    private static final byte[] ART = {1, 2, 3, 4};

    /** The phone's retriever for a file with embedded art, which Robolectric's shadow lacks. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowRetrieverWithArt extends ShadowMediaMetadataRetriever {
        @Implementation
        protected byte[] getEmbeddedPicture() {
            return ART;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private torlemex engine;

    @Before
    public void create() {
        engine = new torlemex(app);
        // Drops the calls made while the instance was built, so each test sees only its own.
        ShadowAppLib.reset();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationsArePostedOpenTheAppAndReportDismissal() throws PendingIntent.CanceledException {
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAppLib.reset();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        // With a count of 1, the title names the sender, the big text is the message, and the text
        // line joins the type, the sender and the message.
        engine.sendNotification(5, "alice", "message", "hi".getBytes(), null, new byte[] {9}, 1);
        Notification single = notifications.getNotification(5);
        assertEquals("New message from alice", single.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("message from alice: hi", single.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("hi", single.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A count above 1 switches to a generic title and uses the summary bytes as the big text.
        engine.sendNotification(6, "bob", "message", "x".getBytes(), "3 new".getBytes(), new byte[] {8}, 3);
        Notification bulk = notifications.getNotification(6);
        assertEquals("You have new notifications", bulk.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 new", bulk.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Dismissing the notification reports its id and data bytes, here 6 and [8], to
        // clearnotification.
        bulk.deleteIntent.send();
        idle();
        assertEquals(Arrays.asList("clearnotification(6, [8])"), ShadowAppLib.calls());
        // A NOTIFICATION_CANCEL broadcast with WAKEUP 1 is expected to add tempwakeup as the
        // second recorded call.
        app.sendBroadcast(new Intent("com.torlemex.torlemex.action.NOTIFICATION_CANCEL").putExtra("WAKEUP", 1));
        idle();
        assertEquals("tempwakeup()", ShadowAppLib.calls().get(1));

        // With id 101010 and type Incoming Call, MainActivity is started with extra VOIP set to 1;
        // cancelAllNotification then leaves nothing under that id.
        engine.sendNotification(101010, "carol", "Incoming Call", new byte[0], null, null, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("VOIP", 0));
        engine.cancelAllNotification();
        assertNull(notifications.getNotification(101010));
    }

    @Test
    public void networkFixReachesEngineAndDisabledProviderReportsZero() {
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Disabling the network provider reports a location of 0, 0. Re-enabling reports nothing
        // until a fix arrives.
        engine.start_location_manager();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        locations.simulateLocation(fix);
        idle();
        // Coordinates reach the engine longitude first, then latitude.
        assertEquals(Arrays.asList("currentlocation(0.0, 0.0)", "currentlocation(-0.12, 51.5)"), ShadowAppLib.calls());
    }

    private static Location fix(String provider, float accuracy, long time) {
        Location location = new Location(provider);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void betterLocationRules() {
        long now = 10_000_000L;
        long minute = 60_000L;
        String network = LocationManager.NETWORK_PROVIDER;
        String gps = LocationManager.GPS_PROVIDER;
        // The reference fix: network provider, 100 m accuracy, taken at now.
        Location current = fix(network, 100, now);
        assertTrue(engine.isBetterLocation(current, null));
        // Three minutes newer wins even at 1000 m; three minutes older loses even at 10 m; one
        // minute older wins when more accurate, 50 m against 100 m.
        assertTrue(engine.isBetterLocation(fix(gps, 1000, now + 3 * minute), current));
        assertFalse(engine.isBetterLocation(fix(gps, 10, now - 3 * minute), current));
        assertTrue(engine.isBetterLocation(fix(gps, 50, now - minute), current));
        // At 30 s newer, 250 m wins from the same provider but loses from another, and 350 m loses
        // even from the same provider. So the accuracy cutoff lies between 150 and 250 m worse.
        assertTrue(engine.isBetterLocation(fix(network, 250, now + 30_000), current));
        assertFalse(engine.isBetterLocation(fix(gps, 250, now + 30_000), current));
        assertFalse(engine.isBetterLocation(fix(network, 350, now + 30_000), current));
    }

    @Test
    public void copyAssetsReplacesEarlierCopy() throws IOException {
        File assets = new File(app.getFilesDir(), ".movency2/assets");
        File stale = new File(assets, "images/old.png");
        assertTrue(stale.getParentFile().mkdirs());
        assertTrue(stale.createNewFile());

        // copy_assets removes the earlier tree, so a file that is not among the assets disappears.
        // It then copies fonts/DejaVuSans.ttf to the top of the assets directory, byte for byte.
        engine.copy_assets();
        assertFalse(stale.exists());
        try (InputStream font = app.getAssets().open("fonts/DejaVuSans.ttf")) {
            assertArrayEquals(font.readAllBytes(), Files.readAllBytes(new File(assets, "DejaVuSans.ttf").toPath()));
        }
        File file = new File(assets, "NotoColorEmoji.ttf");
        // DeleteRecursive on this font's path returns false and leaves the file in place.
        assertFalse(engine.DeleteRecursive(file.getPath()));
        assertTrue(file.exists());
    }

    @Test
    public void wakeAndWifiLocksAreHeldOnceAndReleased() {
        engine.set_running();
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // A second set_running keeps the same wake lock, acquired only once.
        engine.set_running();
        assertSame(wake, ShadowPowerManager.getLatestWakeLock());
        assertTrue(wake.isHeld());
        assertEquals(1, shadowOf(wake).getTimesHeld());

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        engine.set_wifi_lock();
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // set_sleep releases the wake lock and the wifi lock together.
        engine.set_sleep();
        assertFalse(wake.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    @Config(shadows = ShadowRetrieverWithArt.class)
    public void mediaFactsAreRead() throws IOException {
        String rotated = "/media/rotated.mp4";
        ShadowMediaMetadataRetriever.addMetadata(rotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(rotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(rotated, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(rotated, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(rotated, MediaMetadataRetriever.METADATA_KEY_DATE, "20240102T030405.000Z");
        // A rotation of 90 swaps the dimensions: width returns the stored height 1080, and height
        // returns the width 1920.
        assertEquals(1080, engine.video_get_meta(rotated, "width="));
        assertEquals(1920, engine.video_get_meta(rotated, "height="));
        assertEquals(90, engine.video_get_meta(rotated, "rotation="));
        assertEquals(5000, engine.video_get_meta(rotated, "duration="));
        // A key with no stored value gives 0 for numbers and an empty string for text.
        assertEquals(0, engine.video_get_meta(rotated, "bitrate="));
        assertEquals("20240102T030405.000Z", engine.s_video_get_meta(rotated, "TAG:date="));
        assertEquals("", engine.s_video_get_meta(rotated, "TAG:title="));

        String upright = "/media/upright.mp4";
        ShadowMediaMetadataRetriever.addMetadata(upright, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(upright, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        assertEquals(1920, engine.video_get_meta(upright, "width="));
        // With no duration stored, audio_get_duration gives 0.
        assertEquals(0, engine.audio_get_duration(upright));

        String unreadable = "/media/broken.mp4";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        // A retriever that throws for this source also gives 0.
        assertEquals(0, engine.video_get_meta(unreadable, "width="));

        String song = "/media/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals(3000, engine.audio_get_duration(song));
        // audio_get_date returns the year field as text.
        assertEquals("1999", engine.audio_get_date(song));
        File art = new File(app.getFilesDir(), "art.jpg");
        engine.audio_extract_art(song, art.getPath());
        // The shadow's embedded art is written unchanged to the given path.
        assertArrayEquals(ART, Files.readAllBytes(art.toPath()));

        // A 4×3 frame at time 0 is enough for video_first_frame to write a non-empty file.
        ShadowMediaMetadataRetriever.addFrame(rotated, 0, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        File frame = new File(app.getFilesDir(), "frame.jpg");
        engine.video_first_frame(rotated, frame.getPath());
        assertTrue(frame.length() > 0);
    }

    @Test
    public void deviceFacts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals((int) activity.getResources().getDisplayMetrics().xdpi, engine.get_dpi(activity));
        assertEquals(35, engine.get_android_version());
        String address = engine.getLocalIpAddress();
        // The address comes from the machine's real interfaces: either empty or a dotted IPv4
        // outside 127.x.
        assertTrue(address, address.isEmpty() || (address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !address.startsWith("127.")));
        // The library path is the application's nativeLibraryDir.
        assertEquals(app.getApplicationInfo().nativeLibraryDir, engine.get_library_path());
    }
}
