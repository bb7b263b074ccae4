/*
 * Setting lookup that prefers JVM system properties over Android's, which it reaches by
 * reflection.
 */
package com.ralrilor.app.paylibrary.utils;

public class PropertiesUtils {

    /**
     * Reads a setting: a Java system property of that name, else the Android system property
     * (e.g. set with "adb shell setprop"), else def.
     */
    public static String getProp(String key, String def) {
        String value = System.getProperty(key);
        // An empty JVM value still wins, because only null falls through.
        if (value != null) {
            return value;
        }
        try {
            // Through reflection this also runs where android.os.SystemProperties is absent; any
            // exception or Error then yields def.
            Class<?> c = Class.forName("android.os.SystemProperties");
            return (String) c.getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception | Error e) {
            return def;
        }
    }
}
