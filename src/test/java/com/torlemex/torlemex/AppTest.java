/*
 * Checks how App turns connectivity broadcasts into engine calls, and the speed rules in Utils. A
 * connected network reports networkchange(true, speed) when a local IPv4 address exists. A
 * transitional detailed state reports nothing, and no active network reports networkchange(false,
 * 0). Once MainActivity is destroyed, no broadcast is forwarded.
 */
package com.torlemex.torlemex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torlemex.torlemex.stubs.ShadowAppLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Clears recorded engine calls, sets the active network and sends the system broadcast. It
     * then runs the main looper so the receiver has handled the broadcast before the caller
     * asserts.
     */
    private void broadcast(NetworkInfo info) {
        ShadowAppLib.reset();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityBroadcastReachesEngineUntilActivityIsDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        broadcast(wifi);
        // A connection is reported only with a local address.
        assertEquals(Utils.getLocalIpAddress() == null ? Collections.emptyList()
                : Arrays.asList("networkchange(true, " + Utils.isConnectionFast(ConnectivityManager.TYPE_WIFI, 0) + ")"),
                ShadowAppLib.calls());

        // onDestroy sets MainActivity.isDestroyed, after which the same wifi broadcast must
        // produce no call.
        controller.pause().stop().destroy();
        broadcast(wifi);
        assertEquals(Collections.emptyList(), ShadowAppLib.calls());
    }

    @Test
    public void transitionalStateIsDroppedAndNoNetworkReportsDisconnect() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A CONNECTING detailed state paired with a CONNECTED state is expected to produce no
        // call.
        broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Collections.emptyList(), ShadowAppLib.calls());
        // A null active network counts as disconnected, reported with speed 0.
        broadcast(null);
        assertEquals(Arrays.asList("networkchange(false, 0)"), ShadowAppLib.calls());
    }

    @Test
    public void connectionSpeedRules() {
        assertEquals(1, Utils.isConnectionFast(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(1, Utils.isConnectionFast(ConnectivityManager.TYPE_ETHERNET, 0));
        // EDGE and UNKNOWN fall in the slow list of isConnectionFast, while UMTS and LTE reach its
        // default and count as fast. For wifi and ethernet the subtype is never read.
        assertEquals(0, Utils.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertEquals(0, Utils.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN));
        assertEquals(1, Utils.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS));
        assertEquals(1, Utils.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
    }
}
