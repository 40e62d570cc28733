/*
 * Round-trip tests for SoodexCrypt with a fixed key. Text and a negative number must come back
 * unchanged, and the ciphertext must differ from the text. Decrypting with another key need only
 * fail to give the original, either as other text or as an IllegalArgumentException.
 */
package com.valtetor.library.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoodexCryptTest {

    private static final String KEY = "test-key";

    @Test
    public void textAndNumberComeBackWithTheSameKey() {
        String text = "version: 1\n5|1,4,|0|";
        String encrypted = SoodexCrypt.encryptText(KEY, text);

        assertNotEquals(text, encrypted);
        assertEquals(text, SoodexCrypt.decrypt(KEY, encrypted));
        // encryptNumber's result decrypts to decimal text, so parseInt gives back -42.
        assertEquals(-42, Integer.parseInt(SoodexCrypt.decrypt(KEY, SoodexCrypt.encryptNumber(KEY, -42))));
    }

    @Test
    public void anotherKeyDoesNotGiveTheTextBack() {
        String encrypted = SoodexCrypt.encryptText(KEY, "sudoku_refill");
        String decrypted;
        try {
            decrypted = SoodexCrypt.decrypt("other-key", encrypted);
        } catch (IllegalArgumentException e) {
            // A rejected ciphertext counts as a pass, since null never equals the original text.
            decrypted = null;
        }
        assertNotEquals("sudoku_refill", decrypted);
    }
}
