/*
 * Receives notification-cancel and connectivity broadcasts and passes them into the native library
 * through AppLib. A cancel intent carries integer flags that choose whether to wake the native
 * side and whether to clear one notification by id and payload. A connectivity change becomes a
 * snapshot of state, type names and local IP address, which is stored in static fields and
 * reported as a connected flag plus a speed value from Utils.isConnectionFast. Broadcasts are
 * dropped when either argument is null or once MainActivity.isDestroyed is set.
 */
package com.torlemex.torlemex;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class App extends BroadcastReceiver {

    private final static String LOGTAG = "torlemex";
    /**
     * These statics hold the last network snapshot for the process. They start as IDLE, false and
     * the literal string "null", and every connectivity broadcast that is not dropped overwrites
     * them.
     */
    private static NetworkInfo.DetailedState dstate = NetworkInfo.DetailedState.IDLE;
    private static String ip_address_ = "null";
    private static boolean connected_ = false;
    private static String network_type_ = "null";
    private static String network_subtype_ = "null";

    /**
     * True only when a running service has the exact class name
     * "com.torlemex.torlemex" and the native side also reports a service.
     */
    private boolean isMyServiceRunning(Context context) {
        boolean have_torlemex = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.torlemex.torlemex".equals(service.service.getClassName())) {
                have_torlemex = true;
            }
        }
        return AppLib.haveservice() && have_torlemex;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if(ctx == null || intent == null) {
            return;
        }
        if(MainActivity.isDestroyed) {
            return;
        }
        if (intent.getAction().equals("com.torlemex.torlemex.action.NOTIFICATION_CANCEL")) {
            // Missing extras read as -1, so only an explicit 1 triggers either action. Both flags
            // may be set in one intent, and the wakeup runs first.
            int wakeup = intent.getIntExtra("WAKEUP", -1);
            int notification = intent.getIntExtra("NOTIFICATION", -1);
            if(wakeup == 1) {
                AppLib.tempwakeup();
            }
            if(notification == 1) {
                int notification_id = intent.getIntExtra("notification_id", 0);
                // getByteArrayExtra gives null when the extra is absent, and notification_id falls
                // back to 0.
                byte[] data = intent.getByteArrayExtra("data");
                AppLib.clearnotification(notification_id, data);
            }
            return;
        }
        if(intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
        }
        if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo currentInfo = null;
            boolean connected = false;
            NetworkInfo.DetailedState tstate = NetworkInfo.DetailedState.IDLE;
            String ctypeName = "";
            String csubtypeName = "";
            int ctype_fast = 0;
            ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            currentInfo = connectivity.getActiveNetworkInfo();
            String ip_address = Utils.getLocalIpAddress();
            if(ip_address == null) {
                ip_address = "";
            }
            if (currentInfo != null) {
                ctypeName = currentInfo.getTypeName();
                csubtypeName = currentInfo.getSubtypeName();
                connected = currentInfo.isConnected();
                // A transitional state that disagrees with isConnected, such as CONNECTING while
                // already connected, is ignored and leaves the stored snapshot unchanged.
                if ((currentInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTING && connected)
                    || (currentInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTING && !connected)) {
                    return;
                }
                ctype_fast = Utils.isConnectionFast(currentInfo.getType(), currentInfo.getSubtype());
                tstate = currentInfo.getDetailedState();
            }
            else {
                // With no active network the type names stay empty and ctype_fast stays 0.
                tstate = NetworkInfo.DetailedState.DISCONNECTED;
            }
            dstate = tstate;
            connected_ = connected;
            ip_address_ = ip_address;
            network_type_ = ctypeName;
            network_subtype_ = csubtypeName;
            // The snapshot is stored before this check. A connected network with no local address
            // (Utils returned null, mapped to "") therefore updates the statics but is not
            // reported until a later broadcast brings an address. Disconnects are always reported.
            if(connected) {
                if (ip_address_.isEmpty()) {
                    return;
                }
                AppLib.networkchange(connected, ctype_fast);
            }
            else {
                AppLib.networkchange(connected, ctype_fast);
            }
        }
    }
}
