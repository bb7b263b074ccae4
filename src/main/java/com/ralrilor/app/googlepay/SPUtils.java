/*
 * Reads and writes string values in the pay SDK's private preferences through one lazily created
 * shared instance. put writes with apply, so get sees the value at once while the disk write
 * happens later. get returns the given default when the key is missing.
 */
package com.ralrilor.app.googlepay;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralrilor.app.paylibrary.PaySdk;

/**
 * Small key-value store of the pay SDK (shared preferences "pay_sdk_sp").
 */
public class SPUtils {
    private static SPUtils instance;

    public static synchronized SPUtils getInstance() {
        if (instance == null) {
            instance = new SPUtils();
        }
        return instance;
    }

    /**
     * The preferences are fetched from PaySdk's context on every call and nothing is cached here,
     * so PaySdk must have its context before any put or get.
     */
    private SharedPreferences prefs() {
        return PaySdk.getContext().getSharedPreferences("pay_sdk_sp", Context.MODE_PRIVATE);
    }

    public void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String get(String key, String def) {
        return prefs().getString(key, def);
    }
}
