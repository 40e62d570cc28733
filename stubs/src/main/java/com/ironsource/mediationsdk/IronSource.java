// Stand-in for the ironSource mediation SDK: keeps the consent and the activity state it is told, nothing more.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private static boolean consent;
    private static boolean resumed;

    public static void onResume(Activity activity) {
        resumed = true;
    }

    public static void onPause(Activity activity) {
        resumed = false;
    }

    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }
}
