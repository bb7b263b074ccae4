/*
 * Stand-in for Google Mobile Ads' MobileAds: SDK start and the app-wide mute setting.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static boolean initialized;

    private static boolean appMuted;

    /**
     * Only records whether a context was passed and starts nothing, unlike the SDK's initialize.
     */
    public static void initialize(Context context) {
        initialized = context != null;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
