/*
 * Typed read and write helpers over the single private preferences file named by FILE_NAME.
 */
package com.talvirio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own small settings, kept in one SharedPreferences file.
 */
public class PreferenceUtils {

    /**
     * Package-private, so classes in this package can open the same file directly.
     */
    static final String FILE_NAME = "telnono_sdk_prefs";

    static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        // Reading a key that was written with another type makes SharedPreferences throw
        // ClassCastException.
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory copy at once, so a read right after sees the value, while
        // the disk write happens later.
        prefs(context).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Drops one entry.
     */
    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
