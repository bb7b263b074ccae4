/*
 * Stand-in for Facebook Audience Network's com.facebook.ads.AdSettings: only the debug-build
 * switch the Unity plugin sets; it is kept and logged.
 */
package com.facebook.ads;

import android.util.Log;

public class AdSettings {
    private static boolean debugBuild;

    public static void setDebugBuild(boolean debugBuild) {
        AdSettings.debugBuild = debugBuild;
        Log.i("AdSettings", "debug build: " + debugBuild);
    }
}
