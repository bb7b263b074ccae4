/*
 * Typed get and put calls on SharedPreferences files, chosen per call by store name, through one
 * shared instance bound to the application context. Writes use apply, so memory updates at once
 * and the disk write follows in the background.
 */
package com.talvirio.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named key-value stores ("mmkv_app_config", "mmkv_dsp_file_size", ...), one SharedPreferences
 * file per store name.
 */
public class KeyValueStore {

    private static volatile KeyValueStore instance;

    /**
     * Holding the application context instead of the caller's context keeps the singleton from
     * holding an Activity alive.
     */
    private final Context appContext;

    private KeyValueStore(Context context) {
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
    }

    /**
     * One store set per application; a new application (as in a fresh process) gets its own.
     */
    public static KeyValueStore getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        KeyValueStore current = instance;
        // Double-checked: the unlocked read of the volatile field skips the lock once the right
        // instance exists, and the second check under the lock stops two threads from both
        // creating one.
        if (current == null || current.appContext != app) {
            synchronized (KeyValueStore.class) {
                if (instance == null || instance.appContext != app) {
                    instance = new KeyValueStore(app);
                }
                current = instance;
            }
        }
        return current;
    }

    private SharedPreferences store(String storeName) {
        // Android caches each preferences file by name, so opening it on every operation does not
        // reread the file.
        return appContext.getSharedPreferences(storeName, Context.MODE_PRIVATE);
    }

    public int getInt(String storeName, String key, int defValue) {
        return store(storeName).getInt(key, defValue);
    }

    public void putInt(String storeName, String key, int value) {
        store(storeName).edit().putInt(key, value).apply();
    }

    public long getLong(String storeName, String key, long defValue) {
        return store(storeName).getLong(key, defValue);
    }

    public void putLong(String storeName, String key, long value) {
        store(storeName).edit().putLong(key, value).apply();
    }

    public String getString(String storeName, String key, String defValue) {
        return store(storeName).getString(key, defValue);
    }

    public void putString(String storeName, String key, String value) {
        store(storeName).edit().putString(key, value).apply();
    }

    public boolean getBoolean(String storeName, String key, boolean defValue) {
        return store(storeName).getBoolean(key, defValue);
    }

    public void putBoolean(String storeName, String key, boolean value) {
        store(storeName).edit().putBoolean(key, value).apply();
    }

    /**
     * Empties the whole store.
     */
    public void remove(String storeName) {
        // clear drops every key in the named file; other stores are untouched.
        store(storeName).edit().clear().apply();
    }
}
