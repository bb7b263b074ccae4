/*
 * Decodes the Base64 X.509 key, builds an RSA public key and encrypts the UTF-8 bytes as one
 * block.
 */
package com.talvirio.sdk.utils.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts short text (a report key) with an RSA public key given as Base64 X.509 text; the
 * result is Base64 (no wrap) of RSA/ECB/PKCS1Padding output.
 */
public class RsaUtils {

    public static String encrypt(String plain, String publicKeyBase64) throws Exception {
        // DEFAULT decoding accepts line breaks in the key text.
        byte[] der = Base64.decode(publicKeyBase64, Base64.DEFAULT);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // One block only: PKCS#1 padding allows the modulus size minus 11 bytes, 245 for a
        // 2048-bit key, whose output is 256 bytes or 344 Base64 characters.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
