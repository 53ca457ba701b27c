/*
 * Plays one audio source at a time through Android's MediaPlayer. A second player can be prepared
 * in the background and chained with setNextMediaPlayer, so the next track follows without a gap.
 * One state_ integer records where the current player is and, while prepareAsync runs, what
 * onPrepared should do when it finishes; pause, resume, seek and play_from_start only rewrite that
 * pending intent until then. Each playback change refreshes an ongoing notification and a
 * RemoteControlClient. Taps on those controls and media-button presses reach onReceive and are
 * passed to static native methods rather than acted on here. setup must be called with an Activity
 * before play, because system services are fetched through it.
 */
package com.torlemex.torlemex;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;

/**
 * One instance serves as the listener for both players, so callbacks tell the players apart by
 * comparing the MediaPlayer argument with the fields. onReceive reads no fields, so it works on
 * whatever instance the system creates for a broadcast.
 */
public class MAudioPlayer extends BroadcastReceiver implements
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "MAudioPlayer";

    /**
     * Values 1 to 5 are used only while prepareAsync is outstanding, and the suffix names the
     * branch onPrepared takes. Only M_PLAYING, M_PAUSED and M_STOPPED mean media_player_ is
     * prepared and may be queried or started.
     */
    private static final int M_INITIAL = 0;
    private static final int M_PREPARING_THEN_PLAY = 1;
    private static final int M_PREPARING_THEN_PAUSE = 2;
    private static final int M_PREPARING_THEN_SEEK = 3;
    private static final int M_PREPARING_THEN_STOP = 4;
    private static final int M_PREPARING_THEN_KILL = 5;
    private static final int M_PLAYING = 6;
    private static final int M_PAUSED = 7;
    private static final int M_STOPPED = 8;

    /**
     * Every start() call here is skipped when focus_ is M_FOCUS_FALSE. M_FOCUS_DUCK still lets
     * playback start, and no volume change is made for it.
     */
    private static final int M_FOCUS_FALSE = 0;
    private static final int M_FOCUS_TRUE = 1;
    private static final int M_FOCUS_DUCK = 2;

    private int state_ = M_INITIAL;
    private int focus_ = M_FOCUS_FALSE;

    /**
     * Milliseconds as returned by getDuration, cast to int when reported. duration2_ belongs to
     * the pending next player and is copied into duration_ on handover.
     */
    private float duration_ = 0;
    private float duration2_ = 0;

    /**
     * media_player_ is the track being heard; media_player2_ is the next track being prepared or
     * chained. Both are null until play or play_next create them.
     */
    private MediaPlayer media_player_ = null;
    private MediaPlayer media_player2_ = null;
    /**
     * Whether media_player2_ has been prepared and chained behind the current player.
     */
    private boolean next_prepared_ = false;

    private WifiManager.WifiLock wifi_lock_ = null;

    /**
     * Metadata of the current track, shown by the notification and the remote control client.
     */
    private String audio_file_ = null;
    private String thumb_file_ = null;
    private String image_file_ = null;
    private String title_ = null;
    private String source_ = null;

    /**
     * Position in milliseconds, applied by onPrepared when state_ is M_PREPARING_THEN_SEEK.
     */
    private int seekto_ = 0;

    /**
     * Metadata of the next track, copied into the fields above by onCompletion.
     */
    private String audio_file2_ = null;
    private String thumb_file2_ = null;
    private String image_file2_ = null;
    private String title2_ = null;
    private String source2_ = null;

    private Activity activity_ = null;

    /**
     * Created once by the first set_remote_control call and reused for every later track.
     */
    private RemoteControlClient remote_ = null;

    /**
     * Receives the notification actions built in set_audio_control and the ACTION_MEDIA_BUTTON
     * broadcasts routed here by set_remote_control. Each one becomes a native call; no player
     * state changes here.
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.torlemex.audio.SKIP_LEFT")) {
            extSkipleft();
        } else if (action.equals("com.torlemex.audio.SKIP_RIGHT")) {
            extSkipright();
        } else if (action.equals("com.torlemex.audio.PAUSE")) {
            extPause();
        } else if (action.equals("com.torlemex.audio.RESUME")) {
            extResume();
        } else if (action.equals("android.intent.action.MEDIA_BUTTON")) {
            remote(intent);
        }
    }

    /**
     * Implemented in native code. This class calls them to report a duration in milliseconds, a
     * track end with no successor (extDone) or a chained handover (extDone2). It also passes user
     * transport commands upward.
     */
    public static native void extDuration(int duration);
    public static native void extDone();
    public static native void extDone2();
    public static native void extSkipleft();
    public static native void extSkipright();
    public static native void extPause();
    public static native void extResume();
    public static native void extJumpto();

    /**
     * Only ACTION_DOWN is handled, so one key press gives one command rather than two. PLAY_PAUSE
     * is reported as extPause, just like PAUSE. Fast-forward and rewind map to the skip commands,
     * and other keys are ignored.
     */
    public static void remote(Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int key = event.getKeyCode();
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY) {
                extResume();
            } else
            if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                extPause();
            } else
            if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                extPause();
            } else
            if (key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                extSkipright();
            } else
            if (key == KeyEvent.KEYCODE_MEDIA_PREVIOUS || key == KeyEvent.KEYCODE_MEDIA_REWIND) {
                extSkipleft();
            }
        }
    }

    /**
     * On loss the player is paused but state_ stays M_PLAYING, so a later AUDIOFOCUS_GAIN can
     * start it again. A player that was paused by the user stays paused on gain. Ducking only
     * records M_FOCUS_DUCK.
     */
    private final AudioManager.OnAudioFocusChangeListener focus_listener_ = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focus_ = M_FOCUS_TRUE;
                if (state_ == M_PLAYING) {
                    media_player_.start();
                }
            } else
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                focus_ = M_FOCUS_FALSE;
                if (state_ == M_PLAYING) {
                    media_player_.pause();
                }
            } else
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                focus_ = M_FOCUS_DUCK;
            }
        }
    };

    /**
     * Returns true only when focus is granted. Without an activity, focus_ stays false and later
     * start() calls are skipped. Callers here act on focus_, not on the returned value.
     */
    private boolean set_audio_focus() {
        boolean res = false;
        AudioManager audio_manager = null;

        if (activity_ != null) {
            audio_manager = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);
        }

        if (audio_manager == null) {
            focus_ = M_FOCUS_FALSE;
        } else {
            // Request audio focus for playback
            int result = audio_manager.requestAudioFocus(focus_listener_,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                focus_ = M_FOCUS_FALSE;
            } else {
                focus_ = M_FOCUS_TRUE;
                res = true;
            }
        }

        return res;
    }

    /**
     * Needs activity_ to be set; resets focus_ so the next play requests focus again.
     */
    private void stop_audio_focus() {
        AudioManager audio_manager = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);
        audio_manager.abandonAudioFocus(focus_listener_);
        focus_ = M_FOCUS_FALSE;
    }

    /**
     * Builds the ongoing notification from the current metadata. The middle button depends on
     * state_: in M_PAUSED it sends RESUME with a play icon, otherwise PAUSE with a pause icon.
     * Callers must therefore change state_ before calling this. The three broadcasts share request
     * code 0 but differ in action, so each is a distinct PendingIntent.
     */
    private void set_audio_control() {
        Intent audio_intent = new Intent(activity_, MainActivity.class);
        audio_intent.setAction("com.torlemex.audio.SELECT");
        PendingIntent audio_p = PendingIntent.getActivity(activity_, 0, audio_intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent skip_left = new Intent(activity_, MAudioPlayer.class);
        skip_left.setAction("com.torlemex.audio.SKIP_LEFT");
        PendingIntent skip_left_p = PendingIntent.getBroadcast(activity_, 0, skip_left, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent skip_right = new Intent(activity_, MAudioPlayer.class);
        skip_right.setAction("com.torlemex.audio.SKIP_RIGHT");
        PendingIntent skip_right_p = PendingIntent.getBroadcast(activity_, 0, skip_right, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pause = new Intent(activity_, MAudioPlayer.class);
        int icon_to_use;
        if (state_ == M_PAUSED) {
            pause.setAction("com.torlemex.audio.RESUME");
            icon_to_use = android.R.drawable.ic_media_play;
        } else {
            pause.setAction("com.torlemex.audio.PAUSE");
            icon_to_use = android.R.drawable.ic_media_pause;
        }
        PendingIntent pause_p = PendingIntent.getBroadcast(activity_, 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);

        // decodeFile returns null when the file cannot be decoded, which leaves the notification
        // without a large icon.
        Bitmap art = BitmapFactory.decodeFile(thumb_file_);

        Notification noti;

        // setShowWhen needs API 17 and addAction needs API 16. Older devices get a notification
        // with no transport buttons that can only be tapped to open the activity.
        if (Build.VERSION.SDK_INT >= 17) {
            noti = new Notification.Builder(activity_)
                .setContentTitle(title_)
                .setContentText(source_)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(art)
                .setShowWhen(false)
                .setContentIntent(audio_p)
                .addAction(android.R.drawable.ic_media_previous, "", skip_left_p)
                .addAction(icon_to_use, "", pause_p)
                .addAction(android.R.drawable.ic_media_next, "", skip_right_p)
                .build();
        } else if (Build.VERSION.SDK_INT >= 16) {
            noti = new Notification.Builder(activity_)
                .setContentTitle(title_)
                .setContentText(source_)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(art)
                .setContentIntent(audio_p)
                .addAction(android.R.drawable.ic_media_previous, "", skip_left_p)
                .addAction(icon_to_use, "", pause_p)
                .addAction(android.R.drawable.ic_media_next, "", skip_right_p)
                .build();
        } else {
            noti = new Notification.Builder(activity_)
                .setContentTitle(title_)
                .setContentText(source_)
                .setSmallIcon(R.drawable.icon)
                .setLargeIcon(art)
                .setContentIntent(audio_p)
                .build();
        }
        // FLAG_NO_CLEAR keeps the notification from being cleared by the user. Id 0 is reused, so
        // each call replaces the previous notification, and stop_all_control cancels the same id.
        noti.flags |= Notification.FLAG_NO_CLEAR;
        NotificationManager nm = (NotificationManager) activity_.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, noti);
    }

    /**
     * Registers this class as the media-button receiver, so hardware keys arrive at onReceive. It
     * then pushes the current metadata to the remote control client. editMetadata(true) clears
     * previous values before the new title, artist, duration and artwork are applied.
     */
    private void set_remote_control() {
        AudioManager audio_manager = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);

        ComponentName event_receiver = new ComponentName(activity_.getPackageName(), MAudioPlayer.class.getName());
        audio_manager.registerMediaButtonEventReceiver(event_receiver);

        if (remote_ == null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(event_receiver);

            remote_ = new RemoteControlClient(PendingIntent.getBroadcast(activity_, 0, intent, 0));

            remote_.setTransportControlFlags(
                 RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                 RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                 RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                 RemoteControlClient.FLAG_KEY_MEDIA_NEXT
            );
        }

        audio_manager.registerRemoteControlClient(remote_);

        Bitmap art = BitmapFactory.decodeFile(image_file_);

        // Any exception while writing metadata is caught and ignored, so playback continues.
        try {
            RemoteControlClient.MetadataEditor metadataEditor =
                remote_.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title_)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, source_)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, (int)duration_)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, art);
            metadataEditor.apply();
        } catch (Exception e) {

        }
    }

    /**
     * Undoes set_audio_control and set_remote_control; needs activity_ to be set. remote_ itself
     * is kept for reuse.
     */
    private void stop_all_control() {
        NotificationManager nm = (NotificationManager) activity_.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(0);
        AudioManager audio_manager = (AudioManager) activity_.getSystemService(Context.AUDIO_SERVICE);
        audio_manager.unregisterRemoteControlClient(remote_);
        audio_manager.unregisterMediaButtonEventReceiver(new ComponentName(activity_.getPackageName(), MAudioPlayer.class.getName()));
    }

    /**
     * Must be called before play, play_next, finish or any method that reaches a system service.
     */
    synchronized public void setup(Activity activity) {
        activity_ = activity;
    }

    /**
     * Tears down the next player and unchains it, so the current track ends in M_STOPPED with
     * extDone instead of a handover. The *2_ metadata fields are left as they are; they are read
     * only on handover.
     */
    synchronized public void cancel_play_next() {
        if (media_player2_ != null) {
            media_player2_.stop();
            media_player2_.reset();
            media_player2_.release();
            media_player2_ = null;
            if (media_player_ != null) {
                media_player_.setNextMediaPlayer(null);
            }
        }
    }

    /**
     * Any earlier next player is discarded first, in the same way as cancel_play_next. An empty
     * audio_file means no successor and stops after that step. The chaining itself happens in
     * onPrepared, which sets next_prepared_.
     */
    synchronized public void play_next(final String audio_file, final String title, final String thumb_file, final String image_file, final String source) {
        if (media_player2_ != null) {
            media_player2_.stop();
            media_player2_.reset();
            media_player2_.release();
            media_player2_ = null;
            if (media_player_ != null) {
                media_player_.setNextMediaPlayer(null);
            }
        }
        if (!"".equals(audio_file)) {
            audio_file2_ = audio_file;
            title2_ = title;
            thumb_file2_ = thumb_file;
            image_file2_ = image_file;
            source2_ = source;

            try {
                media_player2_ = new MediaPlayer();
                // Reset so that onCompletion can tell whether this player finished preparing
                // before the current track ended.
                next_prepared_ = false;

                // Audio only, so no video output surface is used.
                media_player2_.setSurface(null);

                media_player2_.setAudioStreamType(AudioManager.STREAM_MUSIC);

                media_player2_.setDataSource(audio_file2_);

                media_player2_.setOnBufferingUpdateListener(this);
                media_player2_.setOnCompletionListener(this);
                media_player2_.setOnPreparedListener(this);
                media_player2_.setOnErrorListener(this);
                media_player2_.setOnInfoListener(this);
                media_player2_.setOnSeekCompleteListener(this);

                // Keeps the CPU awake during playback with the screen off.
                media_player2_.setWakeMode(activity_.getApplicationContext(),
                    PowerManager.PARTIAL_WAKE_LOCK);

                media_player2_.prepareAsync();
            } catch (Exception e) {
                quit();
                state_ = M_INITIAL;
            }
        }
    }

    /**
     * Replaces whatever is playing. quit() releases both players and resets state_ before the new
     * player is built. The metadata is stored first so the notification and remote control show
     * the new track once it is prepared.
     */
    synchronized public void play(final String audio_file, final String title, final String thumb_file, final String image_file, final String source) {
        audio_file_ = audio_file;
        title_ = title;
        thumb_file_ = thumb_file;
        image_file_ = image_file;
        source_ = source;

        quit();

        try {
            if (wifi_lock_ == null) {
                if (audio_file.substring(0, 7).equals("http://")) {
                    WifiManager wm = (WifiManager)activity_.getSystemService(Context.WIFI_SERVICE);
                    wifi_lock_ = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "torlemex audio wifi lock");
                    wifi_lock_.setReferenceCounted(false);
                }
            }

            if (wifi_lock_ != null) {
                if (audio_file.substring(0, 7).equals("http://")) {

                } else {
                    wifi_lock_.release();
                    wifi_lock_ = null;
                }
            }

            if (wifi_lock_ != null) {
                wifi_lock_.acquire();
            }

            // Focus is requested only when it is not already held, so consecutive tracks do not
            // request it again.
            if (focus_ == M_FOCUS_FALSE) {
                set_audio_focus();
            }

            media_player_ = new MediaPlayer();

            media_player_.setSurface(null);

            media_player_.setAudioStreamType(AudioManager.STREAM_MUSIC);

            media_player_.setDataSource(audio_file_);

            media_player_.setOnBufferingUpdateListener(this);
            media_player_.setOnCompletionListener(this);
            media_player_.setOnPreparedListener(this);
            media_player_.setOnErrorListener(this);
            media_player_.setOnInfoListener(this);
            media_player_.setOnSeekCompleteListener(this);

            media_player_.setWakeMode(activity_.getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);

            // Set before prepareAsync so calls made during preparation change what onPrepared will
            // do.
            state_ = M_PREPARING_THEN_PLAY;

            media_player_.prepareAsync();
        } catch (Exception e) {
            quit();
            state_ = M_INITIAL;
        }
    }

    /**
     * During preparation it only records the intent and refreshes the controls, and the player is
     * left untouched. In M_PLAYING it pauses the player and flips the notification button to
     * resume. Other states are ignored.
     */
    synchronized public void pause() {
        if (state_ == M_PREPARING_THEN_PLAY ||
            state_ == M_PREPARING_THEN_SEEK ||
            state_ == M_PREPARING_THEN_STOP ||
            state_ == M_PREPARING_THEN_KILL) {
            state_ = M_PREPARING_THEN_PAUSE;
            // remote_ is made by the first onPrepared; that one sets the state itself.
            if (remote_ != null) {
                remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            }
            set_audio_control();
            if (wifi_lock_ != null) {
                wifi_lock_.release();
            }
        } else
        if (state_ == M_PLAYING) {
            state_ = M_PAUSED;
            media_player_.pause();
            remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            set_audio_control();
            if (wifi_lock_ != null) {
                wifi_lock_.release();
            }
        }
    }

    /**
     * Mirrors pause. From M_PAUSED without focus, state_ becomes M_PLAYING but start() is skipped,
     * and a later focus gain starts the player through focus_listener_. M_STOPPED is left to
     * play_from_start.
     */
    synchronized public void resume() {
        if (state_ == M_PREPARING_THEN_PAUSE) {
            state_ = M_PREPARING_THEN_PLAY;
            if (remote_ != null) {
                remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            }
            set_audio_control();
            if (wifi_lock_ != null) {
                wifi_lock_.acquire();
            }
        } else
        if (state_ == M_PAUSED) {
            state_ = M_PLAYING;
            if (focus_ != M_FOCUS_FALSE) {
                media_player_.start();
            }
            remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            set_audio_control();
            if (wifi_lock_ != null) {
                wifi_lock_.acquire();
            }
        }
    }

    /**
     * Position in milliseconds; 0 while preparing, stopped or before play.
     */
    synchronized public int get_current_time() {
        int res = 0;
        if (state_ == M_PLAYING || state_ == M_PAUSED) {
            res = media_player_.getCurrentPosition();
        }
        return res;
    }

    /**
     * Seeks at once on a prepared player and ignores any exception from seekTo. During preparation
     * it stores the position and turns the intent into a seek, which onPrepared follows by
     * playing. For example, pause() then seek(30000) during preparation ends with playback from
     * 30000 ms.
     */
    synchronized public void seek(final int pos) {
        if (state_ == M_PLAYING || state_ == M_PAUSED) {
            try {
                media_player_.seekTo(pos);
            } catch (Exception e) {

            }
        } else
        if (state_ == M_PREPARING_THEN_PLAY ||
            state_ == M_PREPARING_THEN_PAUSE ||
            state_ == M_PREPARING_THEN_SEEK ||
            state_ == M_PREPARING_THEN_STOP ||
            state_ == M_PREPARING_THEN_KILL) {
            state_ = M_PREPARING_THEN_SEEK;
            seekto_ = pos;
        }
    }

    /**
     * The M_STOPPED check is a separate if rather than an else branch. The branches above never
     * leave state_ as M_STOPPED, so at most one of them runs. From M_STOPPED, the finished player
     * is rewound and started again.
     */
    synchronized public void play_from_start() {
        if (state_ == M_PREPARING_THEN_PAUSE ||
            state_ == M_PREPARING_THEN_SEEK ||
            state_ == M_PREPARING_THEN_STOP ||
            state_ == M_PREPARING_THEN_KILL) {
            state_ = M_PREPARING_THEN_PLAY;
        } else
        if (state_ == M_PLAYING) {
            media_player_.seekTo(0);
        } else
        if (state_ == M_PAUSED) {
            media_player_.seekTo(0);
            if (focus_ != M_FOCUS_FALSE) {
                media_player_.start();
            }
            state_ = M_PLAYING;
            remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            set_audio_control();
        }
        if (state_ == M_STOPPED) {
            media_player_.seekTo(0);
            if (focus_ != M_FOCUS_FALSE) {
                media_player_.start();
            }
            state_ = M_PLAYING;
            remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            set_audio_control();
        }
    }

    /**
     * Buffering progress is ignored.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaplayer, int progress) {
    }

    @Override
    public synchronized void onCompletion(final MediaPlayer mediaplayer) {
        // A prepared next player was already chained with setNextMediaPlayer, so playback has
        // moved on to it. The finished player is released, the next one takes its place along with
        // its metadata and duration, and state_ stays M_PLAYING. A next player still preparing
        // takes its place too, and its onPrepared starts it and reports its duration.
        if (media_player2_ != null) {
            media_player_.release();
            media_player_ = media_player2_;
            media_player2_ = null;
            audio_file_ = audio_file2_;
            title_ = title2_;
            thumb_file_ = thumb_file2_;
            image_file_ = image_file2_;
            source_ = source2_;
            duration_ = duration2_;
            // The player that just took over is no longer media_player2_, so when its preparation
            // finishes onPrepared treats it as the current player. That call overwrites duration_,
            // which holds duration2_ until then.
            if (!next_prepared_) {
                state_ = M_PREPARING_THEN_PLAY;
            }

            set_audio_control();
            set_remote_control();
            remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

            // The track change is reported before the new duration. When preparation was not
            // finished, onPrepared reports the duration later instead.
            extDone2();
            if (next_prepared_) {
                extDuration((int)duration_);
            }
        } else {
            // The finished player is kept, not released, so play_from_start can rewind and restart
            // it.
            state_ = M_STOPPED;
            extDone();
        }
    }

    /**
     * A call for media_player2_ only chains it and records its duration. A call for the current
     * player applies the intent stored in state_.
     */
    @Override
    public synchronized void onPrepared(final MediaPlayer mediaplayer) {
        if (mediaplayer == null) {
            quit();
        } else if (mediaplayer == media_player2_) {
            // Chaining is skipped when no current player exists; next_prepared_ still becomes
            // true.
            if (media_player_ != null) {
                media_player_.setNextMediaPlayer(media_player2_);
            }
            next_prepared_ = true;
            try {
                duration2_ = media_player2_.getDuration();
            } catch (Exception e) {
                duration2_ = 0;
            }
        } else {
            try {
                duration_ = media_player_.getDuration();
            } catch (Exception e) {
                duration_ = 0;
            }

            // getTrackInfo and MediaFormat on a track need API 19. Any exception here ends
            // playback through quit() and returns before extDuration is reported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    MediaPlayer.TrackInfo tracks[] = media_player_.getTrackInfo();
                    if (tracks.length > 0) {
                        MediaFormat format = tracks[0].getFormat();
                        if (format != null) {
                            int sample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            String mime = format.getString(MediaFormat.KEY_MIME);
                        }
                    }
                } catch (Exception e) {
                    quit();
                    return;
                }
            }

            // The duration is reported for every intent below, including pause, stop and kill.
            extDuration((int)duration_);
            if (state_ == M_PREPARING_THEN_PLAY) {
                state_ = M_PLAYING;

                if (focus_ != M_FOCUS_FALSE) {
                    media_player_.start();
                }

                set_audio_control();
                set_remote_control();
                remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                if (wifi_lock_ != null) {
                    wifi_lock_.acquire();
                }
            } else if (state_ == M_PREPARING_THEN_PAUSE) {
                // The player is prepared but not started. set_remote_control is still called, so
                // remote_ exists after the first preparation.
                state_ = M_PAUSED;
                set_audio_control();
                set_remote_control();
                remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                if (wifi_lock_ != null) {
                    wifi_lock_.release();
                }
            } else if (state_ == M_PREPARING_THEN_SEEK) {
                state_ = M_PLAYING;
                // seekTo is asynchronous, and start() is issued right after it without waiting for
                // onSeekComplete.
                media_player_.seekTo(seekto_);

                if (focus_ != M_FOCUS_FALSE) {
                    media_player_.start();
                }

                set_audio_control();
                set_remote_control();
                if (wifi_lock_ != null) {
                    wifi_lock_.acquire();
                }
                remote_.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
            } else if (state_ == M_PREPARING_THEN_STOP) {
                // Notification and remote control are not refreshed for this branch.
                state_ = M_STOPPED;
                if (wifi_lock_ != null) {
                    wifi_lock_.release();
                }
            } else if (state_ == M_PREPARING_THEN_KILL) {
                quit();
            }
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaplayer, int what, int extra) {
        // Returning false means MediaPlayer then calls onCompletion, so an error is handled like a
        // track end: a handover to the next player, or M_STOPPED with extDone.
        return false;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaplayer, int what, int extra) {
        // Returning true marks every info event as handled; none changes state.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaplayer) {
    }

    /**
     * Stops and releases both players and returns to M_INITIAL. The WiFi lock is released only
     * when a current player existed, and the lock object is kept. Focus, the notification and the
     * remote registration stay in place; finish removes them.
     */
    synchronized public void quit() {
        if (media_player2_ != null) {
            media_player2_.stop();
            media_player2_.reset();
            media_player2_.release();
            media_player2_ = null;
        }
        if (media_player_ != null) {
            media_player_.stop();
            media_player_.reset();
            media_player_.release();
            media_player_ = null;
            if (wifi_lock_ != null) {
                wifi_lock_.release();
            }
        }
        state_ = M_INITIAL;
    }

    /**
     * Full teardown for when the activity is done: players, notification, media-button and remote
     * registration, audio focus, then the WiFi lock. Requires activity_ to be set.
     */
    synchronized public void finish() {
        quit();
        stop_all_control();
        stop_audio_focus();
        if (wifi_lock_ != null) {
            wifi_lock_.release();
        }
    }
}
