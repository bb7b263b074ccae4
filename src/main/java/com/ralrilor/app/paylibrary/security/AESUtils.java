/*
 * Lazily created singleton that encrypts a string. On every call it reads the key from a system
 * property and delegates to SecurityUtils.AES.
 */
package com.ralrilor.app.paylibrary.security;

import com.ralrilor.app.paylibrary.utils.SecurityUtils;

/**
 * Encrypts request parameters (AES/ECB/PKCS5, Base64) with the key of the setting
 * "paysdk.aesKey" (16, 24 or 32 characters), which the pay server shares.
 */
public class AESUtils {
    public static final String KEY_SETTING = "paysdk.aesKey";
    private static AESUtils instance;

    public static synchronized AESUtils getInstance() {
        if (instance == null) {
            instance = new AESUtils();
        }
        return instance;
    }

    public String encrypt(String plainText) {
        // The key is read on each call, so a changed property applies to the next encrypt. An
        // unset or empty key fails before any cipher work.
        String key = System.getProperty(KEY_SETTING);
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("setting " + KEY_SETTING + " is not set");
        }
        try {
            return SecurityUtils.AES.encrypt(plainText, key);
        } catch (Exception e) {
            // Any cipher failure is rethrown unchecked, so callers only ever see
            // IllegalStateException.
            throw new IllegalStateException("encrypt failed", e);
        }
    }
}
