/*
 * Looks up a privacy link in a fixed table filled by each new instance. The keys are stored in
 * lowercase and the given name is folded the same way, so the caller's spacing and case do not
 * matter.
 */
package com.valtetor.sudoku.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The privacy policy of each ad partner whose SDK the app holds, by the partner's name (any case).
 */
public class AdPartners {

    private final Map<String, String> privacyLinks = new HashMap<>();

    public AdPartners() {
        privacyLinks.put("google", "https://policies.google.com/privacy");
        privacyLinks.put("applovin", "https://www.applovin.com/privacy/");
        privacyLinks.put("meta", "https://www.facebook.com/privacy/policy/");
        privacyLinks.put("digital turbine", "https://www.digitalturbine.com/privacy-policy/");
        privacyLinks.put("ironsource", "https://developers.is.com/ironsource-mobile/air/ironsource-mobile-privacy-policy/");
        privacyLinks.put("mintegral", "https://www.mintegral.com/en/privacy/");
        privacyLinks.put("unity", "https://unity.com/legal/privacy-policy");
        privacyLinks.put("liftoff", "https://liftoff.io/privacy-policy/");
    }

    /**
     * The partner's privacy policy link, or null for a partner that is not known.
     */
    public String getPrivacyLink(String partnerName) {
        // Trimming and lowercasing with Locale.ROOT make a name with spaces around it or in
        // capitals find the same entry. Locale.ROOT keeps the folding the same on devices whose
        // language lowercases letters differently. A null name throws NullPointerException.
        return privacyLinks.get(partnerName.trim().toLowerCase(Locale.ROOT));
    }
}
