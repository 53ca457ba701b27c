/*
 * Supplies a fresh AppWallpaperRenderer whenever the OpenGL wallpaper engine base asks for a
 * renderer.
 */
package com.torlemex.torlemex.livewallpaper;

import android.opengl.GLSurfaceView;

public class AppWallpaperService    extends OpenGLES2WallpaperService {
 
    // create main renderer
    @Override
    GLSurfaceView.Renderer getNewRenderer() {
	return new AppWallpaperRenderer();
	}
	}
