/*
 * Looks a key up in Android's hidden SystemProperties by reflection, then in the JVM properties,
 * treating an empty value as unset at each step.
 */
package com.talvirio.sdk.utils;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads an Android system property (set with "adb shell setprop"); when the device has none, a
 * JVM system property of the same name is used, then the default.
 */
public class SystemPropertyReader {

    public static String get(String key, String defValue) {
        String value = null;
        try {
            // Reflection because the class is not public API; off Android the lookup throws and
            // the JVM property is used instead.
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class);
            value = (String) get.invoke(null, key);
        } catch (Throwable ignored) {
        }
        // SystemProperties.get with one argument gives "" for an unset key, hence the empty test.
        if (TextUtils.isEmpty(value)) {
            value = System.getProperty(key);
        }
        return TextUtils.isEmpty(value) ? defValue : value;
    }
}
