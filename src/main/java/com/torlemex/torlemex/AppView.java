/*
 * A GLSurfaceView whose renderer hands each frame and resize to the native library and runs
 * continuously. A custom context factory asks for an OpenGL ES 3 context and falls back to ES 2.
 * It starts an opengl_thread with the same display, config and attributes and reports the chosen
 * version to native code. Touches are turned into per-pointer mouseevent calls plus a
 * mousemultimove call for two or more pointers, all queued with queueEvent so they run on the GL
 * thread in arrival order. set_activity must be called before the first layout, because measuring
 * reads the static activity_.
 */
package com.torlemex.torlemex;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class AppView extends GLSurfaceView {
    private static final boolean DEBUG = false;
    private static void checkEglError(String prompt, EGL10 egl) {
        while (true) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_SUCCESS) {
                break;
            }
        }
    }

    private static MainActivity activity_ = null;
    private static String TAG = "torlemex";

    private boolean multitouch_ = false;
    private int titlebar_height_ = 0;

    private int current_cord_id1_ = 0;
    private float current_cord_id1_x_ = 0.0f;
    private float current_cord_id1_y_ = 0.0f;
    private float previous_cord_id1_x_ = 0.0f;
    private float previous_cord_id1_y_ = 0.0f;

    private int current_cord_id2_ = 0;
    private float current_cord_id2_x_ = 0.0f;
    private float current_cord_id2_y_ = 0.0f;
    private float previous_cord_id2_x_ = 0.0f;
    private float previous_cord_id2_y_ = 0.0f;

    private boolean have_sent_single_touch_ = false;

    private static class ContextFactory implements EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            int[] version = new int[2];
            // Initializes the display that GLSurfaceView passes in before either context is
            // created.
            egl.eglInitialize(display, version);
            EGLContext context = null;
            int[] attrib_list_3 = {EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE};
            try {
                context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list_3);
                // Handling EGL_NO_CONTEXT the same as an exception sends both kinds of failure to
                // the ES 2 attempt.
                if(context == EGL10.EGL_NO_CONTEXT) {
                    context = null;
                }
            }
            catch (Exception e) {

            }
            // For example, on a device with only ES 2 the first call yields EGL_NO_CONTEXT, so the
            // thread gets attrib_list_2 and native code hears version 2.
            if(context == null) {
                int[] attrib_list_2 = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list_2);
                opengl_thread ot = new opengl_thread(egl, context, display, eglConfig, attrib_list_2);
                ot.start();
                AppLib.openglversion(2);
            }
            else {
                opengl_thread ot = new opengl_thread(egl, context, display, eglConfig, attrib_list_3);
                ot.start();
                AppLib.openglversion(3);
            }
            return context;
        }
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // Native code learns of the shutdown while the context still exists, and only then is
            // the context destroyed and the display terminated.
            AppLib.appfrontendshutdown();
            egl.eglDestroyContext(display, context);
            egl.eglTerminate(display);
        }
    }

    private static class AppViewRenderer implements GLSurfaceView.Renderer {
        /**
         * Called on the GL thread for every frame because the render mode is continuous.
         */
        public void onDrawFrame(GL10 unused) {
            AppLib.display();
        }
        public void onSurfaceChanged(GL10 unused, int width, int height) {
            AppLib.reshape(width, height);
        }
        public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        }
    }

    public AppView(Context context, AttributeSet set) {
        super(context, set);
        setKeepScreenOn(false);
        init();
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }
    public void shutdown() {
    }
    /**
     * The measured size follows the spec modes but is never smaller than the display, and the
     * title bar height is then taken off the height. For example, a 1080x1920 display with AT_MOST
     * 1080x1800 gives w 1080 and h min(1920,1800)=1800, which is raised to 1920. From API 19 the
     * title bar is 0, so the result is 1080x1920.
     */
    @Override
    protected void onMeasure(int mw, int mh) {
        Point size = new Point();
        Display display = activity_.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width_default = size.x;
        int height_default = size.y;
        int mode_width = MeasureSpec.getMode(mw);
        int val_width = MeasureSpec.getSize(mw);
        int mode_height = MeasureSpec.getMode(mh);
        int val_height = MeasureSpec.getSize(mh);
        int h = 0;
        int w = 0;

        if (mode_width == MeasureSpec.EXACTLY ) {
            w = val_width;
        }
        else if(mode_width == MeasureSpec.AT_MOST ) {
            w = Math.min(width_default, val_width);
        }
        else {
            w = width_default;
        }

        if (mode_height == MeasureSpec.EXACTLY ) {
            h = val_height;
        }
        else if(mode_height == MeasureSpec.AT_MOST ) {
            h = Math.min(height_default, val_height);
        }
        else {
            h = height_default;
        }

        int my_titlebar_height = get_titlebar_height();

        if(h < size.y) {
            h = size.y;
        }

        if(w < size.x) {
            w = size.x;
        }

        h = h - my_titlebar_height;

        setMeasuredDimension(w, h);
    }

    public void set_activity(MainActivity activity) {
        activity_ = activity;
    }
    public void init() {
        // The version 2 setting still shapes config selection, which asks for an ES 2 renderable
        // config with 8-bit RGBA, 24-bit depth and 8-bit stencil; ContextFactory creates the
        // context itself. GLSurfaceView requires the chooser and factory to be set before
        // setRenderer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        setEGLContextFactory(new ContextFactory());
        setRenderer(new AppViewRenderer());
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    public int get_statusbar_height() {
        return get_titlebar_height();
    }
    public int get_titlebar_height() {
        // Starts from the top of the visible window frame. If that is 0 it falls back to the
        // system status_bar_height dimension, so a top of 0 and a 72 px resource give 72. A
        // negative top becomes 50, and from API level 19 the result is always 0.
        Rect rec = new Rect();
        Window w = activity_.getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(rec);
        int t = rec.top;

        if (t == 0) {
            int result = 0;
            int resourceId = activity_.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = this.getResources().getDimensionPixelSize(resourceId);
            }
            if(t < result) {
                t = result;
            }
        }
        if(t < 0) {
            t = 50;
        }
        if(Build.VERSION.SDK_INT >= 19) {
            t = 0;
        }

        // this should reflect android status bar size.

        return t;
    }

    private void cord_event_common(MotionEvent ev) {
        try {
            current_cord_id1_ = 0;
            current_cord_id1_x_ = 0.0f;
            current_cord_id1_y_ = 0.0f;
            previous_cord_id1_x_ = 0.0f;
            previous_cord_id1_y_ = 0.0f;

            current_cord_id2_ = 0;
            current_cord_id2_x_ = 0.0f;
            current_cord_id2_y_ = 0.0f;
            previous_cord_id2_x_ = 0.0f;
            previous_cord_id2_y_ = 0.0f;

            int count = ev.getPointerCount();

            // Single-pointer events only reset the fields, and no mousemultimove is queued.
            if (count <= 1) {
                return;
            }

            current_cord_id1_ = ev.getPointerId(0);
            current_cord_id1_x_ = ev.getX(0);
            current_cord_id1_y_ = ev.getY(0);

            current_cord_id2_ = ev.getPointerId(1);
            current_cord_id2_x_ = ev.getX(1);
            current_cord_id2_y_ = ev.getY(1);

            // The old positions come from history sample 1, so they stay 0 unless this move
            // batched at least two samples.
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getHistorySize() > 1) {
                previous_cord_id1_x_ = ev.getHistoricalX(0, 1);
                previous_cord_id1_y_ = ev.getHistoricalY(0, 1);
                previous_cord_id2_x_ = ev.getHistoricalX(1, 1);
                previous_cord_id2_y_ = ev.getHistoricalY(1, 1);
            }
            queueEvent(new Runnable() {
                public void run() {
                    AppLib.mousemultimove(current_cord_id1_, current_cord_id1_x_, current_cord_id1_y_, previous_cord_id1_x_, previous_cord_id1_y_, current_cord_id2_, current_cord_id2_x_, current_cord_id2_y_, previous_cord_id2_x_, previous_cord_id2_y_);
                }
            });
        }
        catch (Exception e) {
            
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int count = ev.getPointerCount();
        if(count < 0) {
            count = 0;
        }
        final int point_event = ev.getActionMasked();
        int point_action_index = ev.getActionIndex();
        // This runs first, so any mousemultimove for this event is queued ahead of its per-pointer
        // mouseevents.
        cord_event_common(ev);
        final int point_event_id = ev.getPointerId(point_action_index);
        int i;

        for(i = 0; i < count; i++) {
            final int t_point_id = ev.getPointerId(i);
            int point_id = ev.findPointerIndex(t_point_id);

            // If a pointer cannot be resolved, the event goes to the base class, and pointers
            // already queued in this loop are not withdrawn.
            if(point_id < 0) {
                return super.onTouchEvent(ev);
            }
            try {
                final float point_id_x = ev.getX(point_id);
                final float point_id_y = ev.getY(point_id);
                // The pointer named by the action gets the real action and the others get
                // ACTION_MOVE. For example, a second finger going down gives ACTION_POINTER_DOWN
                // with action index 1, so pointer 1 gets POINTER_DOWN and pointer 0 gets a MOVE at
                // its current position.
                queueEvent(new Runnable() {
                    public void run() {
                        if (point_event_id == t_point_id) {
                            AppLib.mouseevent(t_point_id, point_id_x, point_id_y, point_event, 0);
                        } else {
                            AppLib.mouseevent(t_point_id, point_id_x, point_id_y, MotionEvent.ACTION_MOVE, 0);
                        }
                    }
                });
            }
            catch (IllegalArgumentException iae) {
                return super.onTouchEvent(ev);
            }
        }

        // Every handled event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }
}
