/*
 * Plays one media file into a SurfaceTexture bound to a GL texture id supplied by the caller, so
 * the renderer can sample video frames. MediaPlayer callbacks tell the native side about new
 * frames, size and completion, and the render thread then calls update_surface to latch the newest
 * frame. Playback control is a small set of flags, kept consistent by synchronized methods.
 * started_ means prepared, is_paused_ records the requested state, seek_done_ and seekto_
 * serialize seeks, and restart_ rewinds after completion.
 */
package com.torlemex.torlemex;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

public class AppMediaPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnSeekCompleteListener, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "torlemex:AppMediaPlayer";

    private int width_ = 0;
    private int height_ = 0;
    private int orientation_ = 0;
    private float duration_ = 0.0f;
    private int seekto_ = 0;
    private boolean seek_done_ = true;

    private MediaPlayer media_player_ = null;
    private String file_ = null;
    private SurfaceTexture surface_texture_;
    private int media_texture_id_ = 0;
    private float[] texture_transform_ = new float[16];
    private boolean is_playing_ = false;
    private boolean is_paused_ = false;
    private boolean started_ = false;
    private boolean update_surface_ = false;
    private boolean restart_ = false;

    public AppMediaPlayer() {}

    /**
     * Any previous player is released first. An exception during setup is swallowed and leaves
     * started_ false, so pause, seek and start do not touch the player.
     */
    public void setup(Activity activity, String mediaPath, int texture_id) {
        if(media_player_ != null) {
            quit();
        }
        started_ = false;
        is_paused_ = false;
        // is_playing_ turns false only in quit, so start can reach the player from here until it
        // is released.
        is_playing_ = true;
        update_surface_ = false;
        restart_ = false;
        seek_done_ = true;
        file_ = mediaPath;
        media_texture_id_ = texture_id;
        try {
            media_player_ = new MediaPlayer();
            media_player_.setDataSource(file_);
            surface_texture_ = new SurfaceTexture(media_texture_id_);
            surface_texture_.setOnFrameAvailableListener(this);
            Surface surface = new Surface(surface_texture_);
            media_player_.setSurface(surface);
            surface.release();
            media_player_.setOnBufferingUpdateListener(this);
            media_player_.setOnCompletionListener(this);
            media_player_.setOnPreparedListener(this);
            media_player_.setOnVideoSizeChangedListener(this);
            media_player_.setOnSeekCompleteListener(this);
            media_player_.setAudioStreamType(AudioManager.STREAM_MUSIC);
            media_player_.prepare();
        }
        catch (Exception e) {
        }
    }

    public synchronized void pause() {
        if(started_) {
            media_player_.pause();
        }
        is_paused_ = true;
    }

    /**
     * Only one seekTo is outstanding at a time. While one runs, the newest target waits in seekto_
     * and onSeekComplete issues it. For example, seek(1000) then seek(3000) before completion runs
     * seekTo(1000) and then seekTo(3000) from the callback. Before preparation, onPrepared applies
     * the waiting target.
     */
    public synchronized void seek(int pos) {
        // A seek always leaves playback paused, and the caller must call start to resume.
        if(!is_paused_) {
            pause();
        }
        if(started_ && seek_done_) {
            seekto_ = 0;
            media_player_.seekTo(pos);
            restart_ = false;
            seek_done_ = false;
        }
        else {
            seekto_ = pos;
        }
    }

    @Override
    public synchronized void onSeekComplete(MediaPlayer mp) {
        // seek_done_ becomes true only on a completion with nothing waiting, so a chain of seeks
        // keeps queueing later targets.
        if(seekto_ != 0) {
            media_player_.seekTo(seekto_);
            seekto_ = 0;
        }
        else {
            seek_done_ = true;
        }
    }

    public synchronized void start() {
        // After completion restart_ is set, so the next start rewinds to 0 first; that start or a
        // later seek clears it. Before onPrepared only is_paused_ is cleared, so onPrepared starts.
        if (started_ && is_playing_ && is_paused_) {
            if (restart_) {
                media_player_.seekTo(0);
                restart_ = false;
            }
            media_player_.start();
        }
        is_paused_ = false;
    }

    /**
     * Must run on the thread whose GL context owns media_texture_id_, because updateTexImage needs
     * it. The same 16-float array is returned on every call and is refreshed only when a frame has
     * arrived since the last call.
     */
    public synchronized float[] update_surface() {
        if (update_surface_) {
            surface_texture_.updateTexImage();
            surface_texture_.getTransformMatrix(texture_transform_);
            // Element 3 is overwritten with the playback position in seconds; for example, 2500 ms
            // gives 2.5f.
            texture_transform_[3] = media_player_.getCurrentPosition() / 1000.0f;
            update_surface_ = false;
        }
        return texture_transform_;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surface_texture) {
        update_surface_ = true;
        AppLib.MediaPlayerNewFrame();
    }

   @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        is_paused_ = true;
        restart_ = true;
        // Forcing the flag makes the next update_surface call latch the final frame and refresh
        // the position.
        update_surface_ = true;
        AppLib.MediaPlayerDone();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        width_ = width;
        height_ = height;
        AppLib.MediaPlayerSize(width_, height_);
    }

    @Override
    public synchronized void onPrepared(final MediaPlayer mediaplayer) {
        started_ = true;
        duration_ = media_player_.getDuration();
        width_ = media_player_.getVideoWidth();
        height_ = media_player_.getVideoHeight();
        // If pause or seek came before preparation, the waiting seekto_ (0 when none) is applied
        // and playback waits for start; otherwise playback begins at once.
        if(is_paused_) {
            media_player_.seekTo(seekto_);
        }
        else {
            media_player_.start();
        }
    }

    private synchronized void quit() {
        if (media_player_ != null) {
            media_player_.stop();
            media_player_.reset();
            media_player_.release();
            media_player_ = null;
        }
        if (surface_texture_ != null) {
            surface_texture_.release();
            surface_texture_ = null;
        }
        is_playing_ = false;
        is_paused_ = false;
        started_ = false;
        update_surface_ = false;
    }
}
