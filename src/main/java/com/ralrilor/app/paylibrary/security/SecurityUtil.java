/*
 * Static helper that produces a hex HMAC-SHA256 of a string, keyed by a system property read on
 * each call.
 */
package com.ralrilor.app.paylibrary.security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters: HMAC-SHA256 (lower-case hex) of the joined values with the key of the
 * setting "paysdk.signKey", which the pay server shares.
 */
public class SecurityUtil {
    public static final String KEY_SETTING = "paysdk.signKey";

    public static String getSign(String content) {
        String key = System.getProperty(KEY_SETTING);
        if (key == null || key.isEmpty()) {
            throw new IllegalStateException("setting " + KEY_SETTING + " is not set");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            // Key and content are both taken as UTF-8 bytes; the other side must hash the same
            // encoding for signatures to match.
            byte[] hash = mac.doFinal(content.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // %02x gives two lower-case digits per byte, so the 32-byte hash becomes 64
                // characters; byte -1, for example, prints as ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("sign failed", e);
        }
    }
}
