/*
 * Drives AppMediaPlayer through a shadow media player that reports a 10-second clip. It checks
 * that playback starts once prepared, that seeks pause and the last one wins, and that start after
 * completion rewinds to zero. It also checks that pause then start keeps the position, and that
 * frame, size and completion events reach the engine through ShadowAppLib. A path with no
 * registered media leaves the player unprepared.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppMediaPlayerTest {

    @Test
    public void videoPlaysSeeksRestartsAndReportsToEngine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MediaInfo(10000, 0) means a 10000 ms duration and no preparation delay, so preparation
        // completes as soon as the main looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/video/clip.mp4"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AppMediaPlayer video = new AppMediaPlayer();
        video.setup(activity, "/video/clip.mp4", 1);
        MediaPlayer player = ReflectionHelpers.getField(video, "media_player_");
        ShadowMediaPlayer shadow = shadowOf(player);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        ShadowAppLib.reset();

        // Two seeks in a row pause playback at once; after the looper runs, the position is that
        // of the second seek, 5000 ms.
        video.seek(3000);
        video.seek(5000);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player.getCurrentPosition());

        video.start();
        shadow.invokeCompletionListener();
        video.start();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertEquals(0, player.getCurrentPosition());
        // Advancing the clock by 2 s moves the shadow's position to 2000 ms, and the pause and
        // start that follow must keep it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        video.pause();
        video.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.getCurrentPosition());

        video.onFrameAvailable(null);
        video.onVideoSizeChanged(player, 640, 360);
        // Only these three calls are expected since the reset; the completion above reported
        // MediaPlayerDone once.
        assertEquals(Arrays.asList("MediaPlayerDone()", "MediaPlayerNewFrame()", "MediaPlayerSize(640, 360)"), ShadowAppLib.calls());

        // A file the player cannot open leaves it unprepared, and start does not touch it.
        video.setup(activity, "/video/missing.mp4", 2);
        ShadowMediaPlayer unprepared = shadowOf((MediaPlayer) ReflectionHelpers.getField(video, "media_player_"));
        // ASSERT makes any call invalid in the player's current state fail the test, so pause and
        // start must not call into an unprepared player.
        unprepared.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        video.pause();
        video.start();
        assertEquals(ShadowMediaPlayer.State.IDLE, unprepared.getState());
    }
}
