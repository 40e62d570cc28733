/*
 * Encrypts and decrypts short texts with AES/CBC, deriving both the 16-byte key and the 16-byte IV
 * from the SHA-256 of the key text, and wraps the results as single-line Base64. encryptText and
 * encryptNumber feed run in encrypt mode, and decrypt reverses them. A text encrypted with one key
 * text reads back only with the same key text.
 */
package com.valtetor.library.crypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The project's own cipher for its stored data and its encrypted resources: AES/CBC with the key
 * and the IV taken from the SHA-256 of the key text; text in, Base64 text out. The same text and
 * key always give the same cipher text. Errors come out as IllegalArgumentException.
 */
public class SoodexCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encryptText(String key, String text) {
        byte[] data = run(Cipher.ENCRYPT_MODE, key, text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the output on one line, and decrypt must use the same flag.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String encryptNumber(String key, int number) {
        return encryptText(key, String.valueOf(number));
    }

    public static String decrypt(String key, String data) {
        // Base64 that cannot be decoded throws IllegalArgumentException from Base64.decode. A
        // wrong key usually fails the padding check in doFinal, which run turns into
        // IllegalArgumentException.
        return new String(run(Cipher.DECRYPT_MODE, key, Base64.decode(data, Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String key, byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The 32-byte hash is split in two: bytes 0 to 15 form the AES-128 key and bytes 16 to
            // 31 the IV, so the IV depends on the key text alone.
            cipher.init(mode, new SecretKeySpec(Arrays.copyOfRange(hash, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unable to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }
}
