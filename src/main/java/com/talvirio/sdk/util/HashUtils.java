/*
 * Hashes text with MD5 and renders the 16 digest bytes as lowercase hex.
 */
package com.talvirio.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a string as 32 lowercase hex digits; used for ids and cache file names.
 */
public class HashUtils {

    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // String.valueOf turns null into the text "null", so a null input hashes like that
            // literal instead of throwing.
            byte[] digest = md.digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking each nibble handles negative bytes: 0xA5 (-91 as a byte) gives 'a' and
                // then '5'.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
