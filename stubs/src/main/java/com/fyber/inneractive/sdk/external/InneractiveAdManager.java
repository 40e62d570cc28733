// Stand-in for the Fyber (Inneractive) ad manager: keeps the GDPR and LGPD consent, nothing more.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    private static boolean gdprConsent;
    private static String gdprConsentString;
    private static boolean lgpdConsent;

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void setGdprConsentString(String consentString) {
        gdprConsentString = consentString;
    }

    public static void setLgpdConsent(boolean consent) {
        lgpdConsent = consent;
    }
}
