// Stand-in for Vungle's privacy settings: keeps the GDPR status, nothing more.
package com.vungle.ads;

public class VunglePrivacySettings {
    private static boolean gdprConsent;
    private static String gdprMessageVersion;

    public static void setGDPRStatus(boolean consent, String messageVersion) {
        // The status is only kept in these fields and never read, unlike Vungle's SDK, which
        // applies it to its ads.
        gdprConsent = consent;
        gdprMessageVersion = messageVersion;
    }
}
