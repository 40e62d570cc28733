/*
 * Checks how IABTCF_helper turns the TCF consent strings kept in the default shared preferences
 * into an ad configuration. storeConsent writes gdprApplies as 1, the purpose consent and
 * legitimate-interest strings it is given, and vendor strings where only vendor 755 is set. It
 * then returns the application context for getAdConfiguration. Full consent gives FULL, refused
 * profiling gives NONPERSONALIZED, and refused purpose 1 gives UNCLEAR.
 */
package com.valtetor.sudoku.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IABTCF_helperTest {

    /**
     * One character per purpose, starting at purpose 1, so eleven 1s mean consent to purposes 1 to
     * 11.
     */
    private static final String ALL_PURPOSES = "11111111111";
    /**
     * 754 zeros then a 1: character i stands for vendor i+1, so only vendor 755 is marked.
     */
    private static final String GOOGLE_ONLY = new String(new char[754]).replace('\0', '0') + "1";

    private Context storeConsent(String purposeConsents, String purposeInterests) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so every value is stored before getAdConfiguration reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 1)
                .putString("IABTCF_PurposeConsents", purposeConsents)
                .putString("IABTCF_PurposeLegitimateInterests", purposeInterests)
                .putString("IABTCF_VendorConsents", GOOGLE_ONLY)
                .putString("IABTCF_VendorLegitimateInterests", GOOGLE_ONLY)
                .commit();
        return context;
    }

    @Test
    public void consentToEveryPurposeAllowsPersonalisedAds() {
        assertEquals(IABTCF_helper.AdConfiguration.FULL,
                IABTCF_helper.getAdConfiguration(storeConsent(ALL_PURPOSES, "")));
    }

    @Test
    public void refusedProfilingLeavesNonPersonalisedAds() {
        // Purposes 3 and 4 refused; 2, 7, 9 and 10 by legitimate interest only.
        assertEquals(IABTCF_helper.AdConfiguration.NONPERSONALIZED,
                IABTCF_helper.getAdConfiguration(storeConsent("1000000000", "01000010110")));
    }

    @Test
    public void refusedStorageAllowsNoAds() {
        // Purpose 1 has no consent here, even though legitimate interest is set for every purpose,
        // and that alone must give UNCLEAR.
        assertEquals(IABTCF_helper.AdConfiguration.UNCLEAR,
                IABTCF_helper.getAdConfiguration(storeConsent("01111111111", ALL_PURPOSES)));
    }
}
