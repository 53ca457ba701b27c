/*
 * Forwards the GL render callbacks of a wallpaper surface to AppLib: each frame is drawn through
 * Wallpaperdisplay, and each size change passes the new width and height to Wallpaperreshape.
 */
package com.torlemex.torlemex.livewallpaper;

import android.opengl.GLSurfaceView;

import com.torlemex.torlemex.AppLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AppWallpaperRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "LBS WallPaper Render";

    private static int width_ = 0 ;
    private static int height_ = 0 ;

    @Override
    public void onDrawFrame(GL10 unused) {
	AppLib.Wallpaperdisplay();
	}

    @Override
    public void onSurfaceChanged(GL10 unused, int inwidth, int inheight) {
	width_ = inwidth ;
	height_ = inheight ;
	AppLib.Wallpaperreshape(width_, height_);
	}

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
	// A new surface clears the stored size until onSurfaceChanged reports the real one.
	width_ = 0 ;
        height_ = 0 ;
	}
}
