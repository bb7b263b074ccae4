/*
 * Holds string constants only. The keys name values the SDK writes to its own preferences, so
 * renaming a key leaves values already stored on devices unread.
 */
package com.talvirio.sdk.constant;

/**
 * Log tag and the preference keys the SDK stores its own state under.
 */
public class Constants {
    public static final String TAG = "TelnonoSDK";

    /** Millisecond time of the first init, as a decimal string. */
    public static final String FIRST_LAUNCH_TIME_KEY = "telnono_first_launch_time";

    /** The SDK's own device id, made once and kept. */
    public static final String DEVICE_ID_KEY = "telnono_device_id";

    /** The ad source names from the SDK config, joined with ";". */
    public static final String KEY_SOURCE_NAMES = "telnono_source_names";
}
