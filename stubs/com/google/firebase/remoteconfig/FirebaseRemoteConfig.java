/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig):
 * serves the values of a settings source given to it instead of fetching them. The source is the
 * properties file named by the system property "firebase.remoteconfig.file" (read on first use)
 * and/or the map an example or a test hands to setValues. A key without a value reads as "",
 * false or 0, as an unset remote value does.
 */
package com.google.firebase.remoteconfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();

    private FirebaseRemoteConfig() {
        String file = System.getProperty("firebase.remoteconfig.file");
        if (file != null && !file.isEmpty()) {
            try (InputStream in = new FileInputStream(file)) {
                Properties properties = new Properties();
                properties.load(in);
                for (String key : properties.stringPropertyNames()) {
                    values.put(key, properties.getProperty(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Replaces the served values with the given ones.
     */
    public synchronized void setValues(Map<String, String> newValues) {
        values.clear();
        if (newValues != null) {
            values.putAll(newValues);
        }
    }

    public synchronized String getString(String key) {
        String value = values.get(key);
        return value != null ? value : "";
    }

    public synchronized boolean getBoolean(String key) {
        String value = values.get(key);
        // Reads only "true" or "1" as true, whereas Firebase Remote Config also takes "t", "yes",
        // "y" and "on", ignoring case.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    public synchronized double getDouble(String key) {
        String value = values.get(key);
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
