/*
 * Stand-in for MAudioPlayer's ext* natives, which live in the native engine library "torlemex"
 * (not part of this project): a Robolectric shadow that records each call in ShadowAppLib's list.
 */
package com.torlemex.torlemex.stubs;

import com.torlemex.torlemex.MAudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@Implements(MAudioPlayer.class)
public class ShadowMAudioPlayer extends ShadowBroadcastReceiver {

    @Implementation
    protected static void extDuration(int duration) {
        ShadowAppLib.record("extDuration", duration);
    }

    @Implementation
    protected static void extDone() {
        ShadowAppLib.record("extDone");
    }

    @Implementation
    protected static void extDone2() {
        ShadowAppLib.record("extDone2");
    }

    @Implementation
    protected static void extSkipleft() {
        ShadowAppLib.record("extSkipleft");
    }

    @Implementation
    protected static void extSkipright() {
        ShadowAppLib.record("extSkipright");
    }

    @Implementation
    protected static void extPause() {
        ShadowAppLib.record("extPause");
    }

    @Implementation
    protected static void extResume() {
        ShadowAppLib.record("extResume");
    }
}
