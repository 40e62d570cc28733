/*
 * Verifies one purchase. It rebuilds the RSA key from the Base64 X.509 text, feeds the UTF-8 bytes
 * of the signed data to the verifier and compares them with the Base64-decoded signature. Every
 * failure becomes false, so callers only learn match or no match.
 */
package com.valtetor.sudoku.utils.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by the store: the RSA signature (SHA1withRSA) of the
 * purchase's data against the app's Base64 X.509 public key.
 */
public class Security {

    /**
     * False when the key, the data or the signature is missing, the key or the signature cannot be
     * read, or the signature does not match the data.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and "" alike, so neither reaches the key parsing.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data must be exactly the signed string: any changed character, even whitespace,
            // makes verify return false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Bad Base64, an unreadable key and signature errors all end here as false, without
            // being logged.
            return false;
        }
    }
}
