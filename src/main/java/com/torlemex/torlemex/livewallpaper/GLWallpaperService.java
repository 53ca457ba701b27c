/*
 * Lets a wallpaper engine draw with GLSurfaceView. Each GLEngine builds a view whose holder is the
 * engine's own surface holder, so the view's GL thread renders onto the wallpaper. Subclasses call
 * setEGLContextClientVersion before setRenderer, because GLSurfaceView rejects a client version
 * once its render thread exists. After that, visibility changes pause or resume the GL thread, and
 * destroying the engine detaches the view.
 */
package com.torlemex.torlemex.livewallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw through a GLSurfaceView on the wallpaper's surface.
 */
public abstract class GLWallpaperService extends WallpaperService {

    public class GLEngine extends Engine {

        /**
         * Draws on the engine's surface instead of a surface of its own.
         */
        class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView registers its callback on the holder this returns, so the
                // wallpaper surface's create, change and destroy events reach the GL thread.
                return getSurfaceHolder();
            }

            void onDestroy() {
                // The view is never attached to a window, so calling onDetachedFromWindow directly
                // is what makes its GL thread exit.
                super.onDetachedFromWindow();
            }
        }

        WallpaperGLSurfaceView glSurfaceView;
        /**
         * Becomes true in setRenderer and guards onVisibilityChanged.
         */
        private boolean rendererHasBeenSet;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The view uses the service as its context; nothing draws until a subclass sets a
            // renderer.
            glSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Without a renderer the view has no GL thread to pause or resume.
            if (rendererHasBeenSet) {
                if (visible) {
                    glSurfaceView.onResume();
                } else {
                    glSurfaceView.onPause();
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            glSurfaceView.onDestroy();
        }

        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            glSurfaceView.setRenderer(renderer);
            rendererHasBeenSet = true;
        }

        protected void setEGLContextClientVersion(int version) {
            glSurfaceView.setEGLContextClientVersion(version);
        }

        protected void setPreserveEGLContextOnPause(boolean preserve) {
            glSurfaceView.setPreserveEGLContextOnPause(preserve);
        }
    }
}
