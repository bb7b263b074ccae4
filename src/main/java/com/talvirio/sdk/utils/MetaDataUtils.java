/*
 * Looks up one key in the application's manifest meta-data bundle.
 */
package com.talvirio.sdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the app's manifest meta-data.
 */
public class MetaDataUtils {

    /**
     * The value as text, or null when the key is absent or the lookup fails.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return null;
            }
            Object value = info.metaData.get(key);
            // String.valueOf converts values that are not strings, so an integer entry such as 5
            // comes back as "5".
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            // Covers a failed package lookup and a null context alike.
            return null;
        }
    }
}
