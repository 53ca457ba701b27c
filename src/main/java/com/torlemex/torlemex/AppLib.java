/*
 * Gathers every Java-to-native call as a static native method. Only tempwakeup and haveservice
 * return a value to Java. Among the shown callers, App reports wakeups, notification clears and
 * network changes. AppEditText reports text focus, AppMediaPlayer reports frames, size and
 * completion, and AppView drives rendering through display and reshape and forwards touches.
 */
package com.torlemex.torlemex;

import android.os.Build;

/**
 * Entry points implemented in the native library "torlemex", loaded once when this class is
 * first used.
 */
public class AppLib {
	static {
		// This call sits outside the try, so a missing main library raises an UnsatisfiedLinkError
		// out of class initialization and every native call then fails. Only the extra library,
		// loaded on API level 15 alone, has its link error swallowed.
		System.loadLibrary("torlemex");
		try {
			if (Build.VERSION.SDK_INT < 15) {
			}
			if (Build.VERSION.SDK_INT == 15) {
				System.loadLibrary("videoeditor_jni");
			}
		} catch (UnsatisfiedLinkError ule) {
		}
	}

	public static native int tempwakeup();

	public static native boolean haveservice();

	public static native void setdodraw(boolean dodraw);

	public static native void servicesetup(torlemex service);

	public static native void servicestop();

	public static native void appfrontendshutdown();

	public static native void notificationcancelall();

	public static native void clearnotification(int notification_id, byte[] data);

	/**
	 * App passes the result of Utils.isConnectionFast as subtype, or 0 when there is no active
	 * network.
	 */
	public static native void networkchange(boolean connected, int subtype);

	public static native void setrotation(float angle, float x, float y, float z);

	public static native void setpicker(String current);

	public static native void dokeyaction(int keyaction, int keycode);

	public static native void guiupdate(byte[] data);

	public static native void cameraupdate(String byte_buffer, String width);

	public static native void textwidgetReturn();

	public static native void textwidgetUpdate(String current);

	/**
	 * widget_ptr is the value an AppEditText received through set_ptr, sent back with each focus
	 * change.
	 */
	public static native void textwidgetActive(boolean activate, int widget_ptr);

	public static native void OnTouchStart(float x, float y);

	public static native void OnTouchUpdate(float x, float y);

	public static native void OnTouchEnd(float x, float y);

	public static native void currentlocation(double longitude, double latitude);

	/**
	 * Called once per context creation with 3 or 2, after the opengl_thread has been started.
	 */
	public static native void openglversion(int version);

	public static native void resultrequestproductpricing(String current);

	public static native void resultpurchaseproduct(String current);

	public static native void resultrequestfilechooser(String current);

	public static native void resultfilechoosercancelrequest();

	public static native void resultcancelrequest();

	public static native void cancelmousebutton();

	public static native void audioplayerdone();

	public static native void audioplayerduration(int duration);

	public static native void responseconnect(boolean connected);

	public static native void reshape(int width, int height);

	public static native void display();

	public static native void setup(MainActivity current, float density);

	public static native void shutdown();

	public static native void startmain(String homepath);

	public static native void sendhome();

	public static native void mousesendshake(int count);

	/**
	 * AppView passes the pointer id, the masked action for the pointer that changed and
	 * ACTION_MOVE for the others, with code always 0.
	 */
	public static native void mouseevent(int id, float x, float y, int action, int code);

	/**
	 * The old coordinates are 0 unless the event is a move carrying more than one history sample.
	 */
	public static native void mousemultimove(int type1, float x1, float y1, float oldx1, float oldy1, int type2, float x2, float y2, float oldx2, float oldy2);

	public static native void keyboardkeypress(int keyCode);

	public static native void keyboardstring(String text);

	public static native void keyboardspecial(int code);

	public static native void openglthreadrun();

	public static native void MediaPlayerDone();

	public static native void MediaPlayerSize(int width, int height);

	public static native void MediaPlayerNewFrame();

	public static native void setupWallpaper(Object surface, String wallpaper_path, float aspect_ratio);

	public static native void Wallpaperreshape(int width, int height);

	public static native void Wallpaperdisplay();

	public static native void Wallpapershutdown();
}
