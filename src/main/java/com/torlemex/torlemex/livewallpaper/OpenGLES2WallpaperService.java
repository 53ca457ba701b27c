package com.torlemex.torlemex.livewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.torlemex.torlemex.AppLib;

/**
 * This is an abstract implementation of wallpaper service.
 * This sets up something like {@link android.opengl.GLSurfaceView} .
 * <p/>
 * This service uses OpenGL ES Version 3 when available, otherwise Version 2.
 * Subclasses of this class should implement {@link #getNewRenderer()} and should return new Renderer of subclass
 */
public abstract class OpenGLES2WallpaperService     extends GLWallpaperService {
	private static final String TAG = "LBSOpenGLWallpaperView";

	@Override
	public Engine onCreateEngine() {
		// A new engine per call, so the preview and the home-screen wallpaper each get their own.
		return new OpenGLES2Engine();
		}

	/**
	 * this method should create new renderer and return it immediately
	 * @return new Renderer that will be passed to this wallpaper's GLEngine
	 */
	abstract GLSurfaceView.Renderer getNewRenderer();

	class OpenGLES2Engine 	extends GLEngine {
		OpenGLES2Engine() {
			super();
			}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			
			boolean supportsEs2 ;
			
			final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// reqGlEsVersion keeps the major version in the high 16 bits: 0x20000 is ES 2.0 and
			// 0x30000 is ES 3.0. Without ES 2 no renderer is set.
			if (configurationInfo.reqGlEsVersion >= 0x20000) {
				supportsEs2 = true;
				}
			else {
				supportsEs2 = false;
				}
			
			if (supportsEs2) {
				if ( configurationInfo.reqGlEsVersion >= 0x30000) {
					// The client version has to be set before setRenderer. AppLib is told the
					// chosen version so the native code matches the context.
					setEGLContextClientVersion(3);
					AppLib.openglversion(3) ;
					}
				else {						
					setEGLContextClientVersion(2);
					AppLib.openglversion(2) ;
					}
                // Asks to keep the context across pauses so GL resources need not be rebuilt.
                setPreserveEGLContextOnPause(true);
				setRenderer(getNewRenderer());	
				}

			}

		}
	}
