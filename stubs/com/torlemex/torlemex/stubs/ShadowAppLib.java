/*
 * Stand-in for the native engine library "torlemex", which is not part of this project: a
 * Robolectric shadow of AppLib. It replaces AppLib's static initializer (System.loadLibrary) and
 * records, in order, each native call the Java code makes with its arguments; natives return false
 * or 0. The engine itself is not rebuilt.
 */
package com.torlemex.torlemex.stubs;

import com.torlemex.torlemex.AppLib;
import com.torlemex.torlemex.MainActivity;
import com.torlemex.torlemex.torlemex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(AppLib.class)
public class ShadowAppLib {

    private static final List<String> calls = new ArrayList<>();

    /**
     * Records one call as "name(arg, ...)". Calls arrive from the UI thread and the GL threads.
     */
    static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof byte[]) {
                arg = Arrays.toString((byte[]) arg);
            } else if (arg instanceof torlemex || arg instanceof MainActivity) {
                arg = arg.getClass().getSimpleName();
            }
            call.append(i > 0 ? ", " : "").append(arg);
        }
        synchronized (calls) {
            calls.add(call.append(')').toString());
            calls.notifyAll();
        }
    }

    /** The calls received so far, oldest first. */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Waits up to timeoutMillis for a call that starts with prefix; returns it, or null. */
    public static String await(String prefix, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (calls) {
            while (true) {
                for (String call : calls) {
                    if (call.startsWith(prefix)) {
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                calls.wait(left);
            }
        }
    }

    /** Forgets the calls so far; tests call it first, since the list outlives each test. */
    public static void reset() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /**
     * An empty body here makes Robolectric skip AppLib's own static initializer, so no native
     * library is loaded and each native below runs as the recording shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int tempwakeup() {
        record("tempwakeup");
        return 0;
    }

    @Implementation
    protected static boolean haveservice() {
        record("haveservice");
        return false;
    }

    @Implementation
    protected static void servicesetup(torlemex service) {
        record("servicesetup", service);
    }

    @Implementation
    protected static void appfrontendshutdown() {
        record("appfrontendshutdown");
    }

    @Implementation
    protected static void clearnotification(int notification_id, byte[] data) {
        record("clearnotification", notification_id, data);
    }

    @Implementation
    protected static void networkchange(boolean connected, int subtype) {
        record("networkchange", connected, subtype);
    }

    @Implementation
    protected static void textwidgetReturn() {
        record("textwidgetReturn");
    }

    @Implementation
    protected static void textwidgetUpdate(String current) {
        record("textwidgetUpdate", current);
    }

    @Implementation
    protected static void textwidgetActive(boolean activate, int widget_ptr) {
        record("textwidgetActive", activate, widget_ptr);
    }

    @Implementation
    protected static void currentlocation(double longitude, double latitude) {
        record("currentlocation", longitude, latitude);
    }

    @Implementation
    protected static void openglversion(int version) {
        record("openglversion", version);
    }

    @Implementation
    protected static void reshape(int width, int height) {
        record("reshape", width, height);
    }

    @Implementation
    protected static void display() {
        record("display");
    }

    @Implementation
    protected static void setup(MainActivity current, float density) {
        record("setup", current, density);
    }

    @Implementation
    protected static void startmain(String homepath) {
        record("startmain", homepath);
    }

    @Implementation
    protected static void mouseevent(int id, float x, float y, int action, int code) {
        record("mouseevent", id, x, y, action, code);
    }

    @Implementation
    protected static void mousemultimove(int type1, float x1, float y1, float oldx1, float oldy1, int type2, float x2, float y2, float oldx2, float oldy2) {
        record("mousemultimove", type1, x1, y1, oldx1, oldy1, type2, x2, y2, oldx2, oldy2);
    }

    @Implementation
    protected static void openglthreadrun() {
        record("openglthreadrun");
    }

    @Implementation
    protected static void MediaPlayerDone() {
        record("MediaPlayerDone");
    }

    @Implementation
    protected static void MediaPlayerSize(int width, int height) {
        record("MediaPlayerSize", width, height);
    }

    @Implementation
    protected static void MediaPlayerNewFrame() {
        record("MediaPlayerNewFrame");
    }

    @Implementation
    protected static void Wallpaperreshape(int width, int height) {
        record("Wallpaperreshape", width, height);
    }

    @Implementation
    protected static void Wallpaperdisplay() {
        record("Wallpaperdisplay");
    }
}
