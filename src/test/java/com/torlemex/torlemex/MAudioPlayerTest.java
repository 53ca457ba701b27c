/*
 * Checks MAudioPlayer, which plays tracks, posts a media notification with three actions, answers
 * media keys and reports to the engine through ShadowAppLib. Each test starts with one 60-second
 * track that finishes preparing when the main looper idles. The tests read the private state_ and
 * media_player_ fields and follow the middle action switching between pause and resume. They also
 * cover a queued track taking over at completion, a restart after the last track ends, and a pause
 * or seek made before preparation being applied afterwards.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MAudioPlayerTest {

    private MainActivity activity;
    private MAudioPlayer player;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        for (String track : new String[] {"/music/one.mp3", "/music/two.mp3"}) {
            // Gives both tracks a 60000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        player = new MAudioPlayer();
        player.setup(activity);
        player.play("/music/one.mp3", "One", "", "", "Radio");
        // Clears the calls made by play; extDuration still comes later, once preparation runs on
        // the looper.
        ShadowAppLib.reset();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int state() {
        return ReflectionHelpers.getField(player, "state_");
    }

    /**
     * actions[1] is the middle notification action; the action string of its PendingIntent names
     * what the button sends.
     */
    private String middleButton() {
        return shadowOf(notifications.getNotification(0).actions[1].actionIntent).getSavedIntent().getAction();
    }

    private MediaPlayer current() {
        return ReflectionHelpers.getField(player, "media_player_");
    }

    @Test
    public void playPauseResumeSeekAndButtons() throws Exception {
        idle();
        // After preparation state_ is 6, the value the other tests compare against.
        assertEquals(6, state());
        assertEquals(Arrays.asList("extDuration(60000)"), ShadowAppLib.calls());
        assertEquals("com.torlemex.audio.PAUSE", middleButton());
        assertEquals("One", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        player.pause();
        assertEquals("com.torlemex.audio.RESUME", middleButton());
        // Sending the resume action reports extResume; the player.resume() call after it puts the
        // pause action back.
        notifications.getNotification(0).actions[1].actionIntent.send();
        player.resume();
        assertEquals("com.torlemex.audio.PAUSE", middleButton());
        for (Notification.Action button : notifications.getNotification(0).actions) {
            button.actionIntent.send();
        }
        // A MEDIA_BUTTON broadcast aimed at MAudioPlayer with KEYCODE_MEDIA_NEXT is expected to
        // report extSkipright, the same call as the third action.
        Intent mediaKey = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(activity, MAudioPlayer.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        activity.sendBroadcast(mediaKey);
        idle();
        assertEquals(Arrays.asList("extDuration(60000)", "extResume()", "extSkipleft()", "extPause()", "extSkipright()", "extSkipright()"),
                ShadowAppLib.calls());

        player.seek(15000);
        idle();
        assertEquals(15000, player.get_current_time());

        player.finish();
        assertNull(notifications.getNotification(0));
        // finish removes notification 0 and gives up audio focus; the test only checks that some
        // listener was abandoned.
        assertNotNull(shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void queuedTrackTakesOverAndEndRestartsFromStart() {
        // The second track is queued before the first is prepared; at the first track's completion
        // the engine sees extDone2 and then the second track's duration.
        player.play_next("/music/two.mp3", "Two", "", "", "Radio");
        idle();
        shadowOf(current()).invokeCompletionListener();
        assertEquals(Arrays.asList("extDuration(60000)", "extDone2()", "extDuration(60000)"), ShadowAppLib.calls());
        assertEquals("Two", notifications.getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        ShadowAppLib.reset();
        // With nothing more queued, completion reports extDone and state_ becomes 8;
        // play_from_start returns it to 6 and starts the player again.
        shadowOf(current()).invokeCompletionListener();
        assertEquals(Arrays.asList("extDone()"), ShadowAppLib.calls());
        assertEquals(8, state());
        player.play_from_start();
        assertEquals(6, state());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(current()).getState());
    }

    @Test
    public void trackEndingBeforeQueuedOneIsPreparedStartsItOncePrepared() {
        // This time the first track is prepared before the next is queued, and its completion
        // comes before the queued track is prepared; that track starts once the looper runs.
        idle();
        player.play_next("/music/two.mp3", "Two", "", "", "Radio");
        ShadowAppLib.reset();
        shadowOf(current()).invokeCompletionListener();
        idle();
        assertEquals(Arrays.asList("extDone2()", "extDuration(60000)"), ShadowAppLib.calls());
        assertEquals(6, state());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(current()).getState());
    }

    @Test
    public void pauseOrSeekWhilePreparingIsAppliedOncePrepared() {
        // pause before preparation leaves state_ at 2. The seek that follows still ends with the
        // player started at 20000 ms, so the later seek overrides the earlier pause.
        player.pause();
        assertEquals(2, state());
        player.seek(20000);
        idle();
        assertEquals(6, state());
        assertEquals(20000, player.get_current_time());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(current()).getState());
    }
}
