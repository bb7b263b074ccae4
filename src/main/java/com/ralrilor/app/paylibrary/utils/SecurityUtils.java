/*
 * Provides AES and RSA helpers that work on Base64 text. AES encrypts and decrypts a string with a
 * key made from the UTF-8 bytes of a key string. RSA encrypts a string, such as an AES key, with a
 * Base64 X.509 public key and decrypts it with a Base64 PKCS#8 private key.
 */
package com.ralrilor.app.paylibrary.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    // RSA 公钥，私钥（Base64）。
    public static  final String PRIVATE_SECRETE = "YOUR_RSA_PRIVATE_KEY";
    public static  final String PUBLIC_SECRETE = "MIGfMA0GCSsNYTe9ORKRUVPCV4KQGALFoECAhQHOuKvYbMpEJ7SYEHrGMLB81Zx0X6Cq7HXIWhoqGJyyaEd0MZrpz3yt13ciCyI55mxk7/Ee4Ce9z8mBQK7OJaalTqp0cMQmKaUpkRsvZagYsDmUGQ4IDD4Lr//Ig82np16Wuc7QDkgDV9oEShYZtNRIau/CZCin9A4RMyFXUGp6uTJAKBHE";

    /**
     * AES/ECB/PKCS5Padding 加密／解密，密文以 Base64 编码。
     */
    public static class AES {
        /**
         * The key string's UTF-8 bytes become the AES key, so they must be 16, 24 or 32 bytes long
         * or init throws; bad Base64 or bad padding also throws.
         */
        public static String decrypt(String enc_data, final String key) throws Exception {
            byte[] enc_data_bytes = Base64.decode(enc_data.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] key_bytes = key.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec keySpec =
                new SecretKeySpec(key_bytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] decryptedData = cipher.doFinal(enc_data_bytes);
            // Bytes are turned back into text with the platform default charset, which is UTF-8 on
            // Android, matching the UTF-8 used by encrypt.
            return new String(decryptedData);
        }

        public static String encrypt(final String plainText, final String key) throws Exception {
            byte[] key_bytes = key.getBytes("UTF-8");

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec keySpec = new SecretKeySpec(key_bytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] encryptedData = cipher.doFinal(plainText.getBytes("UTF-8"));
            // Base64.DEFAULT adds line breaks and a trailing newline; Base64.decode in decrypt
            // accepts them.
            return new String(Base64.encode(encryptedData, Base64.DEFAULT));
        }
    }

    /**
     * 1. 利用X.509 公钥來加密。
     * 2. 利用PKCS8 私钥來解密。
     */
    public static class RSA {

        public static String decrypt(String enc_data, final String key) throws Exception {
            byte[] aes_plain_bytes = enc_data.getBytes("UTF-8");
            byte[] aes_decyrpt_bytes = Base64.decode(aes_plain_bytes, Base64.DEFAULT);

            // key must be a Base64 PKCS#8 private key; any other format makes generatePrivate
            // throw.
            byte[] privateKey = Base64.decode(key, Base64.DEFAULT);
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            RSAPrivateKey privKey = (RSAPrivateKey) factory.generatePrivate(privKeySpec);

            Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            pkCipher.init(Cipher.DECRYPT_MODE, privKey);
            // The input must be exactly one RSA block, as long as the key modulus in bytes, or
            // doFinal throws.
            byte[] decryptedData = pkCipher.doFinal(aes_decyrpt_bytes);
            return new String(decryptedData);
        }

        /**
         * @param key    Base64 编码的公钥
         */
        public static String encrypt(String aesKey, final String key) throws Exception {
            // public key
            byte[] publicKey = Base64.decode(key, Base64.DEFAULT);
            // key must be a Base64 X.509 public key; any other format makes generatePublic throw.
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);

            Cipher pkCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            pkCipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // With PKCS#1 v1.5 padding the input may be at most the key size in bytes minus 11;
            // for a 1024-bit key that is 128 - 11 = 117 bytes, and longer text throws.
            byte[] encKeyData = pkCipher.doFinal(aesKey.getBytes("UTF-8"));
            return new String(Base64.encode(encKeyData, Base64.DEFAULT));
        }
    }
}
