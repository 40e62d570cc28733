/*
 * Stores the user's consent choice and related ad settings in preferences and decides from them
 * whether consent is needed and ads may show. saveConsent records the choice, sets the consent
 * time only once, keeps a copy of the current Firebase ads consent level, and may switch on ads
 * and Facebook SDK data collection. isAdsAllowed later weighs that saved copy and the consent's
 * age against the current state. resetConsent clears the time, the int flag and the type, but
 * leaves the ad configuration, the saved level and the privacy status.
 */
package com.valtetor.sudoku.managers;

import com.facebook.FacebookSdk;
import com.google.android.ump.ConsentInformation;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.utils.IABTCF_helper;

import java.util.Calendar;
import java.util.Date;

public class ConsentMgr {

    public enum ConsentType{ UNKNOWN, NONE, GDPR, CUSTOM }

    public static void resetConsent(){
        SoodexApp.getSpMgr().remove("sp_cg014");
        SoodexApp.getSpMgr().remove("sp_cg015");
        SoodexApp.getSpMgr().remove("sp_cg01400");
        SoodexApp.setConsentFlag(false);
    }

    public static IABTCF_helper.AdConfiguration getAdConfiguration() {
        return IABTCF_helper.AdConfiguration.valueOf(SoodexApp.getSpMgr().getString("sp_cg01402", IABTCF_helper.AdConfiguration.UNCLEAR.toString()));
    }

    /**
     * A stored ordinal outside the enum's range throws; the error is logged and ALLOW is returned.
     */
    private static FirebaseMgr.ConsentLevel getConsentLevel() {
        try {
            return FirebaseMgr.ConsentLevel.values()[SoodexApp.getSpMgr().getInt("sp_cg01403", FirebaseMgr.ConsentLevel.ALLOW.ordinal())];
        } catch (Exception e) {
            SoodexApp.logException(e);
            return FirebaseMgr.ConsentLevel.ALLOW;
        }
    }

    /**
     * Returns 0 when no consent time has been recorded.
     */
    public static long getConsentTime(){
        try {
            return SoodexApp.getSpMgr().getLong("sp_cg014", 0L);
        }
        catch (Exception e){
            resetConsent();
        }
        return 0;
    }

    /**
     * An unrecognized stored name resets consent and yields UNKNOWN, which requiresConsent treats
     * as needing consent.
     */
    private static ConsentType getConsentType(){
        try {
            return ConsentType.valueOf(SoodexApp.getSpMgr().getString("sp_cg01400", ConsentType.UNKNOWN.toString()));
        }
        catch (Exception e){
            resetConsent();
        }
        return ConsentType.UNKNOWN;
    }

    public static ConsentInformation.PrivacyOptionsRequirementStatus getPrivacyOptionsStatus(){
        return ConsentInformation.PrivacyOptionsRequirementStatus.valueOf(SoodexApp.getSpMgr().getString("sp_cg01410", ConsentInformation.PrivacyOptionsRequirementStatus.UNKNOWN.toString()));
    }


    public static boolean requiresConsent(){
        switch (getConsentType()){
            case NONE: return false;
            case CUSTOM:
            case GDPR:
            case UNKNOWN: return true;
        }
        return false;
    }

    /**
     * CUSTOM and NONE always allow ads; UNKNOWN falls through to false.
     */
    public static boolean isAdsAllowed(){
        switch (getConsentType()){
            case CUSTOM:
            case NONE: return true;
            case GDPR:{
                // Check IABTCF
                if (!getAdConfiguration().equals(IABTCF_helper.AdConfiguration.FULL)) {
                    // A current level of DENIED blocks ads. LIMITED is accepted only if LIMITED
                    // was also the level saved with the consent. Other levels go on to the age
                    // check.
                    switch (FirebaseMgr.getAdsConsentLevel()) {
                        case DENIED:
                            return false;
                        case LIMITED:
                            if (!getConsentLevel().equals(FirebaseMgr.ConsentLevel.LIMITED)){
                                return false;
                            }
                            break;
                    }
                }
                // Check time limit (consent is renewed after about 13 months)
                Date d = Calendar.getInstance().getTime();
                Date d2 = new Date();
                try {
                    d2.setTime(getConsentTime());
                }
                catch (Exception e){
                    resetConsent();
                }
                // 34,187,400,000 ms is about 395.7 days. A consent time of 0 makes the age span
                // the whole epoch, so ads are refused.
                if ((d.getTime() - d2.getTime()) < 34187400000L){
                    return true;
                }
                return false; // ConsentExpired
            }
        }
        return false;
    }

    /**
     * The consent time is written only when none is stored, so saving again does not restart the
     * age limit; only resetConsent clears it.
     */
    public static void saveConsent(ConsentType ct, int cvs, IABTCF_helper.AdConfiguration ac){
        try {
            long l = SoodexApp.getSpMgr().getLong("sp_cg014", 0L);
            if (l == 0) {
                Date d = Calendar.getInstance().getTime();
                SoodexApp.getSpMgr().putLong("sp_cg014", d.getTime());
            }
            SoodexApp.getSpMgr().putInt("sp_cg015", cvs);
            SoodexApp.getSpMgr().putString("sp_cg01400", ct.toString());
            SoodexApp.getSpMgr().putString("sp_cg01402", ac.toString());
            SoodexApp.getSpMgr().putInt("sp_cg01403", FirebaseMgr.getAdsConsentLevel().ordinal());

            // Ads and Facebook SDK auto-init, event logging and advertiser ID collection are
            // turned on only when cvs is 1 or the configuration is FULL; this method never turns
            // them off.
            if (cvs == 1 || ac.equals(IABTCF_helper.AdConfiguration.FULL)) {
                SoodexApp.setAdsAllowed(true);
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();
                if (FacebookSdk.isInitialized()) {
                    FacebookSdk.setAutoLogAppEventsEnabled(true);
                    FacebookSdk.setAdvertiserIDCollectionEnabled(true);
                }
            }
            SoodexApp.setConsentFlag(true);
        }
        catch (Exception e){
            // Removing the consent type on failure makes requiresConsent report true again.
            resetConsent();
            SoodexApp.logException(e);
        }
    }

    public static void savePrivacyOptionsStatus(ConsentInformation.PrivacyOptionsRequirementStatus status){
        SoodexApp.getSpMgr().putString("sp_cg01410", status.toString());
    }
}
