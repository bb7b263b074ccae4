/*
 * Checks that the event log's two fields can be read by whoever holds the RSA private key. sid is
 * the payload key encrypted by RsaUtils under a Base64, X.509-encoded public key. text is the
 * payload encrypted by AesUtils under that key. Decrypting both with standard JCE ciphers fixes
 * the formats the receiving side must follow.
 */
package com.talvirio.sdk.utils.crypto;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The event log's sid/text pair can be read back by the holder of the private key (job 9).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportCryptoTest {

    @Test
    public void serverSideCanReadTheReport() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String payloadKey = "0123456789abcdef0123456789abcdef";
        String payload = "{\"placementId\":\"inter-1\",\"event\":2}";

        String sid = RsaUtils.encrypt(payloadKey, publicKey);
        String text = AesUtils.encrypt(payload, payloadKey);

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        // sid is Base64 without line wraps and decrypts with RSA/ECB/PKCS1Padding to exactly the
        // key string.
        String key = new String(rsa.doFinal(Base64.decode(sid, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        assertEquals(payloadKey, key);

        byte[] sealed = Base64.decode(text, Base64.NO_WRAP);
        // The AES key is the SHA-256 digest of the key string's UTF-8 bytes: 32 bytes, so AES-256.
        // text decodes to a 12-byte GCM nonce followed by the ciphertext and a 128-bit tag, which
        // doFinal verifies before returning the payload.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        String plain = new String(aes.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        assertEquals(payload, plain);
    }
}
