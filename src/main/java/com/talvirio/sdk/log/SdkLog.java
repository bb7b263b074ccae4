/*
 * Gates verbose and warning log output behind two system properties, each read once on first use
 * and cached in static fields. logAdapter needs both the adapter switch and the SDK switch to be
 * ON, because it writes through logVerbose. logSdk, logVerbose and logWarn need only the SDK
 * switch.
 */
package com.talvirio.sdk.log;

import android.util.Log;

import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.utils.SystemPropertyReader;

public class SdkLog {
    /**
     * Each checked flag is set only after its property has been read, so later calls reuse the
     * cached switch even if the property changes afterwards.
     */
    private static boolean sdkLogChecked = false;
    private static boolean adapterLogChecked = false;
    private static String sdkLogSwitch = "";
    private static String adapterLogSwitch = "";

    public static void logAdapter(String msg) {
        if (isAdapterLogEnabled()) {
            logVerbose("TelnoNoAdapter", msg);
        }
    }

    public static void logVerbose(String tag, String msg) {
        if (isSdkLogEnabled()) {
            Logger.LogWriter.println(Log.VERBOSE, tag, msg);
        }
    }

    public static boolean isAdapterLogEnabled() {
        if (!adapterLogChecked) {
            adapterLogSwitch = SystemPropertyReader.get("log.tag.NoxAdapterLog", "OFF");
            adapterLogChecked = true;
        }
        // The match is exact and case-sensitive: "on" or "On" leaves adapter logging off, as does
        // the "OFF" default when the property is unset.
        return ("ON".equals(adapterLogSwitch));
    }

    public static void logSdk(String msg) {
        logVerbose("TelnoNoSDK", msg);
    }

    public static void logWarn(String tag, String msg) {
        if (isSdkLogEnabled()) {
            Logger.LogWriter.println(Log.WARN, tag, msg);
        }
    }

    public static boolean isSdkLogEnabled() {
        if (!sdkLogChecked) {
            sdkLogSwitch = SystemPropertyReader.get("log.tag.NoxSDKLog", "OFF");
            sdkLogChecked = true;
        }
        return ("ON".equals(sdkLogSwitch));
    }
}
