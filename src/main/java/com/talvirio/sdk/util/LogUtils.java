/*
 * Small logging helpers: an empty debug hook, a thrower of IllegalArgumentException and a
 * stack-trace logger.
 */
package com.talvirio.sdk.util;

import android.util.Log;

import com.talvirio.sdk.constant.Constants;

public class LogUtils {

    public static void logDebug(String tag) {
    }

    public static void throwError(String error){
        throw new IllegalArgumentException(error);
    }

    public static void logStackTrace(String tag) {
        try {
            // Throwing and catching captures the caller's stack, logged under Constants.TAG with
            // tag as message.
            throw new Exception(tag);
        } catch (Exception ex) {
            Log.e(Constants.TAG, Log.getStackTraceString(ex));
        }
    }
}
