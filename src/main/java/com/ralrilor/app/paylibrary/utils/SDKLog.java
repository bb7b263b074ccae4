/*
 * Writes SDK messages to logcat at verbose level under one fixed tag, and reports a debug flag
 * read from a system property.
 */
package com.ralrilor.app.paylibrary.utils;

import android.util.Log;

public class SDKLog {
    private static final String PROPERTY_SDK_FLAG = "log.tag.NoxSDKLog";
    private static final String PROPERTY_ON = "ON";
    private static final String PROPERTY_OFF = "OFF";
    private static String SDK_PROPERTY = "";
    private static boolean hasGetSDKProperty = false;

    public SDKLog() {
    }

    public static boolean isDebug() {
        // The property is read on the first call only and cached. It defaults to OFF, so isDebug
        // is true only for exactly ON; the log methods write whether or not it is.
        if(!hasGetSDKProperty) {
            SDK_PROPERTY = PropertiesUtils.getProp(PROPERTY_SDK_FLAG, PROPERTY_OFF);
            hasGetSDKProperty = true;
        }

        return PROPERTY_ON.equals(SDK_PROPERTY);
    }
    public static void log(String info) {
        Log.v("NoxPaySdk", info);

    }

    public static void log(String title, String info) {
        Log.v("NoxPaySdk", title + " " + info);

    }
}
