/*
 * Tests Security.verifyPurchase, which takes a Base64 public key, the purchase JSON and a Base64
 * signature. A fresh 2048-bit RSA pair signs the JSON with SHA1withRSA, and the check must pass
 * only for that exact data and signature. An empty key, or Base64 text that is not a key, must
 * refuse every purchase.
 */
package com.valtetor.sudoku.utils.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    private static final String PURCHASE = "{\"productId\":\"sudoku_refill\",\"purchaseToken\":\"t1\"}";

    @Test
    public void onlyTheStoreSignatureOfTheSameDataPasses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // getEncoded gives the public key in X.509 form, and NO_WRAP keeps line breaks out of the
        // Base64 text passed as the key.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(publicKey, PURCHASE, signature));
        // Changing the token to t2 changes the signed bytes, so the same signature must fail.
        assertFalse(Security.verifyPurchase(publicKey, PURCHASE.replace("t1", "t2"), signature));
        // Well-formed Base64 that is no signature of this data must be refused.
        assertFalse(Security.verifyPurchase(publicKey, PURCHASE, "bm90IGEgc2lnbmF0dXJl"));
    }

    @Test
    public void anEmptyOrBrokenKeyRefusesEveryPurchase() {
        assertFalse(Security.verifyPurchase("", PURCHASE, "c2lnbmF0dXJl"));
        // Base64 text that does not parse as an RSA key must also give false.
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", PURCHASE, "c2lnbmF0dXJl"));
    }
}
