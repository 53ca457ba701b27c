/*
 * Keeps one shared AppSetup in the static myapp, created lazily by setup. Constructing an AppInit
 * or calling deleteObject clears it, and setup keeps only the first activity it is given.
 */
package com.torlemex.torlemex;

import android.app.Activity;
import android.content.Context;

public class AppInit {
    private final static String LOGTAG = "torlemex";
    public static AppSetup myapp = null;

    private Activity g_activity_ = null;

    public AppInit() {
        myapp = null;
    }

    public void subview() {
    }

    public void deleteObject() {
        myapp = null;
    }

    public void setup(Context current, Activity activity) {
        if(g_activity_ == null) {
            g_activity_ = activity;
        }
        if(myapp == null) {
            myapp = new AppSetup();
        }
    }
}
