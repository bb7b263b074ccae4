/*
 * Seals a text with AES-GCM under a key hashed from the key text, then packs IV and sealed bytes
 * into one Base64 string.
 */
package com.talvirio.sdk.utils.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a report with a one-off key: AES-256/GCM, the key being the SHA-256 of the key text.
 * The result is Base64 (no wrap) of the 12-byte IV followed by the cipher text and tag.
 */
public class AesUtils {

    public static String encrypt(String plain, String key) throws Exception {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the key
        // text.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        // A fresh random IV on each call makes the same text encrypt differently each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag: doFinal appends 16 bytes, so 10 bytes of plain text give 12 + 10 + 16 =
        // 38 bytes and 52 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
