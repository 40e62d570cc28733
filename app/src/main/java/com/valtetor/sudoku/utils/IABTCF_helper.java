/*
 * Decides which ads may be shown from the consent values that the consent form leaves in the
 * default SharedPreferences. getAdConfiguration first checks whether the GDPR applies, then reads
 * the purpose and vendor bit strings and tests single positions in them with hasBit. Every read
 * goes through getPrefs, and missing keys read as 0 or as an empty string.
 */
package com.valtetor.sudoku.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the IAB TCF v2 values that the consent form (UMP) stores in the default
 * SharedPreferences, and tells which ads the player's choices allow from Google (vendor 755).
 */
public class IABTCF_helper {

    /**
     * FULL: personalised ads; NONPERSONALIZED: only non-personalised ads; UNCLEAR: no ads are
     * allowed or the stored choices cannot be read. Each name has at least four letters.
     */
    public enum AdConfiguration { FULL, NONPERSONALIZED, UNCLEAR }

    private static final int GOOGLE_VENDOR_ID = 755;

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * True when the GDPR applies to the player (IABTCF_gdprApplies is 1).
     */
    public static boolean isEuUser(Context context) {
        // A missing key reads as 0, so a player who has not seen the form counts as outside the
        // GDPR and gets FULL.
        return getPrefs(context).getInt("IABTCF_gdprApplies", 0) == 1;
    }

    public static String getConsentString(Context context) {
        // Empty string when the form has stored no consent string.
        return getPrefs(context).getString("IABTCF_TCString", "");
    }

    /**
     * Outside the GDPR, FULL. Inside it, basic ads need the consent to purpose 1 and, for purposes
     * 2, 7, 9 and 10, the consent or the legitimate interest, each along with Google's of the same
     * kind. FULL when purposes 3 and 4 (personalised ads) have consent as well, NONPERSONALIZED
     * with basic ads alone, UNCLEAR otherwise.
     */
    public static AdConfiguration getAdConfiguration(Context context) {
        if (!isEuUser(context)) {
            return AdConfiguration.FULL;
        }
        SharedPreferences prefs = getPrefs(context);
        String purposeConsents = prefs.getString("IABTCF_PurposeConsents", "");
        String purposeInterests = prefs.getString("IABTCF_PurposeLegitimateInterests", "");
        // The vendor bit is read once from each vendor string. A missing string reads as empty and
        // therefore as no consent.
        boolean vendorConsent = hasBit(prefs.getString("IABTCF_VendorConsents", ""), GOOGLE_VENDOR_ID);
        boolean vendorInterest = hasBit(prefs.getString("IABTCF_VendorLegitimateInterests", ""), GOOGLE_VENDOR_ID);

        boolean basicAds = vendorConsent && hasBit(purposeConsents, 1);
        // Each purpose must pass on its own, by consent or by legitimate interest, and one failure
        // keeps basicAds false. Example: both vendor bits set, consents "1111000000", interests
        // "0100001111": purpose 2 passes by consent, and 7, 9 and 10 pass by interest.
        for (int purpose : new int[]{2, 7, 9, 10}) {
            basicAds &= (vendorConsent && hasBit(purposeConsents, purpose))
                    || (vendorInterest && hasBit(purposeInterests, purpose));
        }

        // Purposes 3 and 4 count only by consent, never by legitimate interest. In the example
        // above both are set, so the result is FULL.
        if (basicAds && hasBit(purposeConsents, 3) && hasBit(purposeConsents, 4)) {
            return AdConfiguration.FULL;
        }
        return basicAds ? AdConfiguration.NONPERSONALIZED : AdConfiguration.UNCLEAR;
    }

    /**
     * True when the '0'/'1' string holds '1' at the 1-based position.
     */
    private static boolean hasBit(String bits, int position) {
        // A short string reads as no: position 10 in a string of 9 characters gives false, not an
        // index error. Example: hasBit("0101", 2) checks charAt(1), which is '1', so true.
        return bits.length() >= position && bits.charAt(position - 1) == '1';
    }
}
