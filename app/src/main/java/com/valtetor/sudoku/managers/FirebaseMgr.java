/*
 * Copies Firebase Remote Config values into local preferences through SoodexApp.getSpMgr() and
 * reads them back with built-in defaults, and wraps Firebase Analytics event logging and user
 * properties. applyRemoteConfig is the single entry point that calls each private setter. Most
 * setters check the fetched value and then store it, remove the key so the getter's default
 * applies, or leave the stored value untouched. The public getters read those keys and fall back
 * to a fixed value when reading throws. Analytics is obtained lazily, and user properties set
 * before it exists are queued in pendingEvents until getAnalytics flushes them. Two values are
 * cached in static fields: the interstitial cool-down, which its setter resets, and the log-events
 * flag, which logEvent reads once and never refreshes afterwards.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.BuildConfig;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.BetaDialog;
import com.valtetor.sudoku.gui.inputmethod.InputMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// This class handles all Firebase analytics and Remote Configurations

public class FirebaseMgr {

    /**
     * Queue of "name|value" strings for user properties set while analytics was unavailable; null
     * means nothing is pending, and getAnalytics replays the entries and sets it back to null.
     */
    private static List pendingEvents;
    /**
     * Set lazily by getAnalytics; stays null while FirebaseAnalytics.getInstance keeps throwing,
     * which makes logEvent skip events and setUserProperty queue properties.
     */
    private static FirebaseAnalytics analytics;
    // Cached log events setting
    private static Boolean analyticsEnabled;

    /**
     * The ordinals 0, 1 and 2 are the integers stored by setAdsConsentLevel and indexed back by
     * getAdsConsentLevel, so reordering these constants changes the meaning of already stored
     * values.
     */
    public enum ConsentLevel {ALLOW, LIMITED, DENIED};

    /**
     * -1 means the cool-down has not been loaded yet; getInterstitialCoolDown fills it from
     * preferences, and setInterstitialCoolDown puts it back to -1 so the next read picks up the
     * new value.
     */
    private static long cachedCoolDown = -1L;

    /**
     * Reads the float that setRewardedPreLoadingThreshold stores only when it lies within 0..1;
     * AdsMgr supplies the default when the key is absent, and 1 is returned if reading throws.
     */
    public static float getRewardedPreLoadingThreshold() {
        try {
            return SoodexApp.getSpMgr().getFloat("fbc_702", AdsMgr.defaultPreLoadingThreshold);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return 1;
    }

    // Apply all remote configuration values locally
    public static boolean[] applyRemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig) {
        // Slot 0 tells whether the whole pass finished without an exception escaping to this
        // method. Slot 1 tells whether applyTotalLevels reported more levels than before.
        boolean[] result = new boolean[2];
        try {
            // Runs first; the setup string is applied only once per install, because
            // applyInitialSetup sets the fbc+1300 flag after its first non-empty run.
            applyInitialSetup(firebaseRemoteConfig.getString("initial_setup"));

            // Total levels
            if (applyTotalLevels((int)firebaseRemoteConfig.getLong("total_levels")) > 0)

                // Flag that new levels were added
                result[1] = true;

            // Logs when the config values were fetched, which helps to tell a fresh fetch from
            // cached values.
            SoodexApp.logInfo("Firebase", "FetchTimeMillis:" + String.valueOf(firebaseRemoteConfig.getInfo().getFetchTimeMillis()));

            // Purchase Discount
            setPurchaseDiscount((int)firebaseRemoteConfig.getLong("PurchaseDiscount"));

            // Beta Version
            if (!SoodexApp.isPlayGamesReady())
                applyBetaVersion(firebaseRemoteConfig.getString("BetaVersion"));

            // User revenue score
            setUserRevenueScore(firebaseRemoteConfig.getString("UserRevenueScore"));

            // Shop enabled
            setShopEnabled((int)firebaseRemoteConfig.getLong("ShopEnabled"));

            // Server time adjustment
            setServerTimeAdjust((int)firebaseRemoteConfig.getLong("ServerTimeAdjust"));

            // Rewarded Interstitial usage
            setUseRewardedInterstitial((int)firebaseRemoteConfig.getLong("UseRewardedInterstitial"));

            // Image Server URL
            setImageServerUrl(firebaseRemoteConfig.getString("image_server_url"));

            // Admob Dynamic Config
            setAdMobDynamic((int)firebaseRemoteConfig.getLong("AdMobDynamic"));

            // Admob Config
            setAdMobConfig(firebaseRemoteConfig.getString("AdMobConfig"));

            // Rewarded Ad Prize Threshold
            setRewardedAdPrizeThreshold((int)firebaseRemoteConfig.getLong("RewardedAdPrizeThreshold"));

            // Custom consent request
            setRequestCustomConsent(firebaseRemoteConfig.getBoolean("RequestCustomConsent"));

            // Maximum allowed rewarded ad load attempts
            setRewardedAdMaxLoadAttempts((int)firebaseRemoteConfig.getLong("RewardedAdMaxLoadAttempts"));

            // Time that a Rewarded Ad can stay in memory
            setRewardedAdTimeInMemory((int)firebaseRemoteConfig.getLong("RewardedAdTimeInMemory"));

            // Stored with no range check; getInterstitialMinPlayed returns 1 when the key is
            // missing.
            setInterstitialMinPlayed((int)firebaseRemoteConfig.getLong("interstitialMinPlayed"));

            // Besides storing the value, this resets cachedCoolDown so getInterstitialCoolDown
            // reloads the new value.
            setInterstitialCoolDown(firebaseRemoteConfig.getLong("interstitialCoolDown"));

            // isInterstitialAtStart treats a missing key as true.
            setInterstitialAtStart(firebaseRemoteConfig.getBoolean("ads_interstitial_at_start"));

            // Only the stored flag changes here; if logEvent has already cached analyticsEnabled,
            // this value takes effect in the next process only.
            setLogEventsEnabled(firebaseRemoteConfig.getBoolean("logEventsEnabled"));

            // Stored as-is; getOwnAdsMinPlayed defaults to 2 when the key is missing.
            setOwnAdsMinPlayed((int)firebaseRemoteConfig.getLong("ownAdsMinPlayed"));

            // The remote double is narrowed to float, and the setter drops anything outside 0..1,
            // so the stored threshold is kept.
            setRewardedPreLoadingThreshold((float)firebaseRemoteConfig.getDouble("rewarded_pre_loading_threshold"));

            // true is stored, and false removes the key; isAlternativeAdsProvider reads a missing
            // key as false, so both read back as sent.
            setAlternativeAdsProvider(firebaseRemoteConfig.getBoolean("ads_alternative_provider"));

            // Stored in inverted form: true removes the key, whose getter default is true, and
            // only false is written.
            setAltProviderLocalEnabled(firebaseRemoteConfig.getBoolean("ads_alt_provider_local_enabled"));

            // The setter ignores zero, so a missing remote value keeps the count stored earlier.
            setMainIntLoadAttempts((int)firebaseRemoteConfig.getLong("ads_main_int_load_attempts"));

            // Only values from 1 to 80 are stored; anything else keeps the stored value, or the
            // getter default of 70.
            setGameIntLoadThreshold((int)firebaseRemoteConfig.getLong("ads_game_int_load_threshold"));

            setPartnerList(firebaseRemoteConfig.getString("ads_partner_list"));

            // Only ordinals of ConsentLevel (0..2) are stored; other numbers keep the stored
            // level.
            setAdsConsentLevel((int)firebaseRemoteConfig.getLong("ads_consent_level"));

            // The remote value is in seconds and the setter stores milliseconds, so 90 becomes
            // 90000; a negative value removes the key, which restores the 5-minute default.
            setInterstitialTimer((int)firebaseRemoteConfig.getLong("ads_interstitial_tim"));

            // true is stored and false removes the key, which the getter reads as false.
            setInterstitialUnified(firebaseRemoteConfig.getBoolean("ads_interstitial_unified"));

            // Reached only when none of the calls above threw past its own catch.
            result[0] = true;

        } catch (Exception ex) {
            // Any setters that ran before the exception keep their writes, so a failed pass can
            // leave the values partly updated.
            result[0] = false;
            // The exception is logged and not rethrown; callers learn of the failure only through
            // result[0].
            SoodexApp.logException(ex);

        } finally {
            // Returning from finally hands the array back on every path, and any Throwable that
            // the catch above did not handle is discarded.
            return result;
        }
    }

    // Update user variants
    public static void setUserTypeProperties() {
        // The checks are ordered, so a user who is both subscribed and premium is reported as PRO.
        if (UserMgr.isSubscribed())
            setUserProperty("user_type", "PRO");
        else if (UserMgr.isPremium())
            setUserProperty("user_type", "NBO");
        else
            setUserProperty("user_type", "ADS");
        // Written as the string "true" or "false".
        setUserProperty("is_coin_legacy", String.valueOf(CoinMgr.isUnlimited()));
    }

    // Log Event when log events are enabled
    public static void logEvent(String eventName, Bundle params) {
        // The debug log runs before the enabled check, so debug builds print event names even when
        // events are disabled.
        if (BuildConfig.DEBUG)
            SoodexApp.logDebug("Firebase_Event", eventName);

        // getAnalytics also flushes any queued user properties once the instance is available.
        if (analytics == null)
            getAnalytics();

        // With no analytics instance the event is dropped; unlike user properties, events are not
        // queued.
        if (analytics != null) {

            try {
                // For optimization, use cached Boolean member
                if (analyticsEnabled == null)
                    analyticsEnabled = isLogEventsEnabled();

                // analyticsEnabled is filled from isLogEventsEnabled on the first logged event and
                // reused afterwards.
                if (analyticsEnabled)
                    analytics.logEvent(eventName, params);

            } catch (Exception ex) {SoodexApp.logException(ex);}
        }
    }

    // Log Event, Use prefix for Soodex
    public static void logPrefixedEvent(String eventName, Bundle params) {
        // The check ignores case, so "SDX_win" is kept as it is while "win" becomes "sdx_win". A
        // name shorter than four characters makes substring throw, and nothing here catches it.
        if (!eventName.substring(0, 4).equalsIgnoreCase("sdx_"))
            eventName = "sdx_" + eventName;
        logEvent(eventName, params);
    }

    /**
     * Matches the installed version name against a remote prefix. For example, "2.5" becomes
     * "v2.5"; a version name "v2.5.1" starts with it, so the user is marked as a beta tester. An
     * empty remote string, or a version name shorter than the prefix, makes substring throw; the
     * exception is logged and the beta flag is left unchanged.
     */
    private static void applyBetaVersion(String buildVersion) {
        try {
            // Prefix with v when missing
            if (!buildVersion.substring(0, 1).toLowerCase(Locale.ROOT).equals("v"))
                buildVersion = "v" + buildVersion;

            // A prefix comparison, so "v2.5" also matches "v2.50"; since the prefix always starts
            // with "v", a version name without one never matches.
            if (SoodexApp.getVersionName().substring(0, buildVersion.length()).equals(buildVersion)) {
                UserMgr.setBetaTester(true);
                BetaDialog.setBetaVersion(buildVersion);
                setUserProperty("is_beta", "true");

            } else
                UserMgr.setBetaTester(false);

        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * isAdMobDynamic treats a missing key as zero, so removing the key and storing zero read back
     * the same.
     */
    private static void setAdMobDynamic(int value) {
        try {
            // Zero is the default, so the key is removed
            if (value == 0)
                SoodexApp.getSpMgr().remove("fbc_300");
            else
                SoodexApp.getSpMgr().putInt("fbc_300", value);
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * A null value, or one without '|', leaves the stored config unchanged; getAdMobConfig returns
     * null until a value is first stored.
     */
    private static void setAdMobConfig(String value) {
        try {
            if (value != null) {
                // Only store values containing a separator
                String separator = "|";
                if (value.contains(separator))
                    SoodexApp.getSpMgr().putString("fbc_301", value);
            }
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * If the write throws, removing the key makes isInterstitialAtStart return its default of
     * true.
     */
    private static void setInterstitialAtStart(boolean value) {
        try {
            SoodexApp.getSpMgr().putBoolean("fbc_731", value);
        } catch (Exception ex) {
            // Fall back to the default
            SoodexApp.getSpMgr().remove("fbc_731");
            SoodexApp.logException(ex);
        }
    }

    private static void setInterstitialCoolDown(long cd) {
        try {
            cachedCoolDown = -1;
            SoodexApp.getSpMgr().putLong("fbc_720", cd);
        } catch (Exception ex) {
            // Fall back to the default
            SoodexApp.getSpMgr().remove("fbc_720");
            SoodexApp.logException(ex);
        }
    }

    private static void setInterstitialMinPlayed(int value) {
        try {
            SoodexApp.getSpMgr().putInt("fbc_710", value);
        } catch (Exception ex) {
            // Default is 1
            SoodexApp.getSpMgr().remove("fbc_710");
            SoodexApp.logException(ex);
        }
    }

    /**
     * If the write throws, removing the key makes isLogEventsEnabled return false.
     */
    private static void setLogEventsEnabled(boolean value) {
        try {
            SoodexApp.getSpMgr().putBoolean("fbc_800", value);
        } catch (Exception ex) {
            SoodexApp.getSpMgr().remove("fbc_800");
            SoodexApp.logException(ex);
        }
    }

    /**
     * Any other value keeps the discount stored earlier.
     */
    private static void setPurchaseDiscount(int value) {
        // Accept only 0, 25 and 50 as valid
        if (value == 0 || value == 25|| value == 50) {            try {
                SoodexApp.getSpMgr().putInt("fbc_005", value);
            } catch (Exception ex) {SoodexApp.logException(ex);}
        }
    }

    private static void setRequestCustomConsent(boolean value) {
        try {
            SoodexApp.getSpMgr().putBoolean("fbc_500", value);
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * A value of 11 characters or fewer leaves the stored string unchanged. getRevenueMultiplier
     * later parses this string as three floats.
     */
    private static void setUserRevenueScore(String value) {
        try {
            // Ignore values too short to hold the multipliers
            if (value != null && value.length() > 11)
                SoodexApp.getSpMgr().putString("fbc_100", value);
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * Negative values are clamped to 0, positive ones are stored, and 0 keeps the current setting,
     * so a missing remote value changes nothing.
     */
    private static void setRewardedAdMaxLoadAttempts(int value) {
        try {
            if (value < 0)

                // Negative values are stored as zero
                SoodexApp.getSpMgr().putInt("fbc_700", 0);

            // Ignore zero and keep the stored value
            else if (value > 0)
                SoodexApp.getSpMgr().putInt("fbc_700", value);

        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * Receives the int from applyRemoteConfig widened to long; negative values are ignored, and
     * the getter default is 20.
     */
    private static void setRewardedAdPrizeThreshold(long value) {
        if (value >= 0) {
            try {
                SoodexApp.getSpMgr().putInt("fbc_400", (int)value);
            } catch (Exception ex) {SoodexApp.logException(ex);}
        }
    }

    /**
     * Same rule as the load attempts: negative becomes 0, zero keeps the stored value, and
     * positive is stored.
     */
    private static void setRewardedAdTimeInMemory(int value) {
        try {
            if (value < 0)

                // Negative values are stored as zero
                SoodexApp.getSpMgr().putInt("fbc_701", 0);

            // Ignore zero and keep the stored value
            else if (value > 0)
                SoodexApp.getSpMgr().putInt("fbc_701", value);

        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    private static void setServerTimeAdjust(int value) {
        // Correct values are between -12 and +12
        if (value >= -12 && value <= 12) {
            try {
                SoodexApp.getSpMgr().putInt("fbc_008", value);
            } catch (Exception ex) {SoodexApp.logException(ex);}
        }
    }

    /**
     * 0 is stored as the disabled state, and 1 removes the key so isShopEnabled returns its
     * default of true. Any other value leaves the current state unchanged.
     */
    private static void setShopEnabled(int value) {
        try {
            if (value == 0) {

                SoodexApp.getSpMgr().putInt("fbc_007", value);
            } else if (value == 1)

                // Remove key if it is set to true
                SoodexApp.getSpMgr().remove("fbc_007");

        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * Returns how many levels were added. For example, with a current total of 7000 and a remote
     * value of 7300, it stores 7300, resets the default progress and returns 300. An equal or
     * smaller remote value, including the 0 that Firebase returns for a missing long key, returns
     * 0 and writes nothing.
     */
    private static int applyTotalLevels(int value) {
        try {

            int currentTotalLevels = PageMgr.getTotalLevels();
            if (value > currentTotalLevels) {

                // Update total levels
                SoodexApp.getSpMgr().putInt("fbc_003", value);

                // Set Default progress info in case there are changes
                UserMgr.resetDefaultProgress();

                // Return the addition
                return value - currentTotalLevels;
            }
        } catch (Exception ex) {SoodexApp.logException(ex);}

        // No additional levels
        return 0;
    }

    /**
     * Always writes an explicit boolean, so the previous value never survives a fetch.
     */
    private static void setUseRewardedInterstitial(int value) {
        try {

            if (value == 1)
                SoodexApp.getSpMgr().putBoolean("fbc_040", true);

            // Zero or any other value means false
            else
                SoodexApp.getSpMgr().putBoolean("fbc_040", false);

        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    private static void setAlternativeAdsProvider(boolean value) {
        try {
            if (value)
                SoodexApp.getSpMgr().putBoolean("fbc_1000", true);
            else
                SoodexApp.getSpMgr().remove("fbc_1000");
        } catch (Exception ex) {
            SoodexApp.getSpMgr().remove("fbc_1000");
            SoodexApp.logException(ex);
        }
    }

    /**
     * isAltProviderLocalEnabled defaults to true, so only false needs to be stored.
     */
    private static void setAltProviderLocalEnabled(boolean flag) {
        try {
            if (flag)
                SoodexApp.getSpMgr().remove("fbc_1001");
            else
                SoodexApp.getSpMgr().putBoolean("fbc_1001", false);
        } catch (Exception ex) {
            SoodexApp.getSpMgr().remove("fbc_1001");
            SoodexApp.logException(ex);
        }
    }

    /**
     * Compared against the ordinals, so any integer outside 0..2 is ignored.
     */
    private static void setAdsConsentLevel(int lvl) {
        try {
            if (lvl == ConsentLevel.ALLOW.ordinal() ||
                    lvl == ConsentLevel.LIMITED.ordinal() ||
                    lvl == ConsentLevel.DENIED.ordinal())
                SoodexApp.getSpMgr().putInt("fbc_1200", lvl);
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * Bounds are exclusive: 1 through 80 are stored.
     */
    private static void setGameIntLoadThreshold(int lvl) {
        if (lvl > 0 && lvl < 81) {
            try {
                SoodexApp.getSpMgr().putInt("fbc_1020", lvl);
            } catch (Exception ex) {
                SoodexApp.getSpMgr().remove("fbc_1020");
                SoodexApp.logException(ex);
            }
        }
    }

    /**
     * Creates the analytics instance on first use, and on every call while one exists it replays
     * any queued user properties. Its result may be null.
     */
    public static FirebaseAnalytics getAnalytics() {

        // Setup analytics if not ready yet
        if (analytics == null)

            try {analytics = FirebaseAnalytics.getInstance(SoodexApp.getAppContext());}
            catch (Exception ignored) {}

        // Once analytics is ready, flush any pending user properties
        if (analytics != null && pendingEvents != null) {

            try {
                // Each entry was built by setUserProperty as name + "|" + value.
                for (Object event : pendingEvents) {

                    String[] parts = SoodexTools.splitString(event.toString(), '|');
                    // analytics is non-null at this point, so setUserProperty sends the property
                    // directly instead of queueing it again.
                    setUserProperty(parts[0], parts[1]);
                }
                // The queue is cleared only after every entry was sent; if one throws, the whole
                // list stays queued and earlier entries are sent again on the next flush.
                pendingEvents = null;

            } catch (Exception ex) {SoodexApp.logException(ex);}
        }
        return analytics;
    }

    /**
     * A null or empty URL removes the key, so getImageServerUrl returns the caller's default.
     */
    private static void setImageServerUrl(String url) {
        try {
            if (url == null || url.length() == 0)
                SoodexApp.getSpMgr().remove("fbc_200b");
            else
                SoodexApp.getSpMgr().putString("fbc_200b", url);
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * Only a value other than zero counts as dynamic; a missing key reads as zero.
     */
    public static boolean isAdMobDynamic() {
        try {
            return (SoodexApp.getSpMgr().getInt("fbc_300", 0) != 0);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return false;
    }

    /**
     * Converts seconds to milliseconds with a long multiplication, so large values do not overflow
     * int; 0 is stored as 0 ms.
     */
    private static void setInterstitialTimer(int value) {
        try {
            if (value >= 0)
                SoodexApp.getSpMgr().putLong("fbc_721", value * 1000L);
            else
                SoodexApp.getSpMgr().remove("fbc_721");
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    public static String getAdMobConfig() {
        try {
            return SoodexApp.getSpMgr().getString("fbc_301", null);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return null;
    }

    /**
     * false removes the key, which the getter reads as false.
     */
    private static void setInterstitialUnified(boolean on) {
        try {
            if (on)
                SoodexApp.getSpMgr().putBoolean("fbc_722", on);
            else
                SoodexApp.getSpMgr().remove("fbc_722");
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    public static boolean isInterstitialAtStart() {
        try {
            // Show at start by default
            return SoodexApp.getSpMgr().getBoolean("fbc_731", true);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return true;
    }

    /**
     * Zero is ignored and keeps the stored count; any other value is stored, including negative
     * ones.
     */
    private static void setMainIntLoadAttempts(int value) {
        if (value != 0) {
            try {
                SoodexApp.getSpMgr().putInt("fbc_1010", value);
            } catch (Exception ex) {
                SoodexApp.getSpMgr().remove("fbc_1010");
                SoodexApp.logException(ex);
            }
        }
    }

    /**
     * Returns 4 * 60 when the key is missing or reading throws. The cache is filled only while it
     * is negative, so a stored negative value is read from preferences again on every call.
     */
    public static long getInterstitialCoolDown() {
        try {
            if (cachedCoolDown < 0)
                cachedCoolDown = SoodexApp.getSpMgr().getLong("fbc_720", 4 * 60L);
            return cachedCoolDown;
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return 4 * 60;
    }

    private static void setOwnAdsMinPlayed(int value) {
        try {
            SoodexApp.getSpMgr().putInt("fbc_712", value);
        } catch (Exception ex) {
            // Default is 2
            SoodexApp.getSpMgr().remove("fbc_712");
            SoodexApp.logException(ex);
        }
    }

    public static int getInterstitialMinPlayed() {
        try {
            return SoodexApp.getSpMgr().getInt("fbc_710", 1);
        } catch (Exception ex) {SoodexApp.logException(ex);}

        return 1;
    }

    /**
     * A null value is ignored, while an empty string is stored; getPartnerList then treats it as
     * missing, removes it and returns the built-in list.
     */
    private static void setPartnerList(String value) {
        if (value != null) {
            try {
                SoodexApp.getSpMgr().putString("fbc_1100", value);
            } catch (Exception ex) {
                SoodexApp.getSpMgr().remove("fbc_1100");
                SoodexApp.logException(ex);
            }
        }
    }

    public static boolean isLogEventsEnabled() {
        try {
            return SoodexApp.getSpMgr().getBoolean("fbc_800", false);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return false;
    }

    /**
     * Values outside 0..1, including NaN (since every comparison with NaN is false), keep the
     * stored threshold.
     */
    private static void setRewardedPreLoadingThreshold(float value) {
        if (value >= 0 && value <= 1) {
            try {
                SoodexApp.getSpMgr().putFloat("fbc_702", value);
            } catch (Exception ex) {
                SoodexApp.getSpMgr().remove("fbc_702");
                SoodexApp.logException(ex);
            }
        }
    }

    public static boolean isRequestCustomConsent() {
        // Default is false
        try {
            return SoodexApp.getSpMgr().getBoolean("fbc_500", false);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return false;
    }

    // Apply one-time initial settings, one character per setting
    private static void applyInitialSetup(String setup) {

        // Each position in the string drives one setting: a digit gives its number and false, 'T'
        // in either case gives true, and anything else gives false and -1. For example, "FTF21TF"
        // stores false for position 0, true for position 1 and false for position 2, selects
        // layout 2 if that many layouts exist, sets hint mode 1, leaves position 5 alone and turns
        // auto-complete off. Characters beyond the seventh are ignored. The done flag is written
        // only after a non-empty string, so a null or empty remote value lets this run on a later
        // fetch.
        try {
            // This code must be executed once
            if (!SoodexApp.getSpMgr().getBoolean("fbc+1300", false)) {
                if (setup != null && setup.length() > 0) {
                    String digit; int digiti; boolean bool;
                    for (int i = 0; i < setup.length(); i++) {
                        digit = setup.substring(i, i + 1);

                        // The string is a single character, so a digit parses to a value from 0 to
                        // 9.
                        if (TextUtils.isDigitsOnly(digit)) {
                            digiti = Integer.parseInt(digit);
                            bool = false;
                        } else if (digit.equalsIgnoreCase("T")) {
                            digiti = -1;
                            bool = true;
                        } else {
                            digiti = -1;
                            bool = false;
                        }
                        // Positions 0 to 2 write booleans, positions 3 and 4 use the digit, and
                        // positions 5 and 6 act only when the character is not 'T'.
                        switch(i) {
                            case 0:
                                SoodexApp.getSpMgr().putBoolean("sp19", bool);
                                break;
                            case 1:
                                SoodexApp.getSpMgr().putBoolean("sp_g004", bool);
                                break;
                            case 2:
                                SoodexApp.getSpMgr().putBoolean("sp17b", bool);
                                break;
                            case 3: // Input Method value
                                // The index is checked against the number of layouts, so a digit
                                // past the last layout is skipped.
                                if (digiti >= 0 && digiti < InputMethod.Layout.values().length)
                                    InputMethod.setLayout(InputMethod.Layout.values()[digiti]);
                                break;
                            case 4: // Game Setup value
                                // Only hint modes 0, 1 and 2 are applied.
                                if (digiti >= 0 && digiti <= 2)
                                    GameSetupMgr.setHintMode(digiti);
                                break;
                            case 5:
                                // Only false is ever written; a 'T' leaves whatever value the
                                // preference already has.
                                if (!bool)
                                    SoodexApp.getSpMgr().putBoolean("spgas_001", false);
                                break;
                            case 6: // Reset Setup Flag
                                if (!bool)
                                    GameSetupMgr.setAutoCompleteEnabled(false);
                                break;
                        }
                    }
                    // Set as done to prevent execution after 1st run
                    SoodexApp.getSpMgr().putBoolean("fbc+1300", true);
                }
            }
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    /**
     * Ids 1 to 3 select the first, second or third float of the '|'-separated string stored by
     * setUserRevenueScore. Any other id returns 0.01, and an exception returns 0.
     */
    public static float getRevenueMultiplier(int id) {
        try {
            float[] fa = new float[3];

            SoodexTools.parseFloats(SoodexApp.getSpMgr()
                    .getString("fbc_100", "0.01|0.01|0.01"), fa);

            switch (id) {
                case 1 :
                    return fa[0];
                case 2 :
                    return fa[1];
                case 3 :
                    return fa[2];
            }

        } catch (Exception ex) { SoodexApp.logException(ex); return 0.0f; }

        // Default value for unknown ids
        return 0.01f;
    }

    /**
     * A null name or value is ignored. Without an analytics instance the pair is queued, and the
     * next successful getAnalytics sends it.
     */
    public static void setUserProperty(String name, String value) {
        if (name != null && value != null) {
            try {

                if (analytics == null)
                    getAnalytics();

                // Use buffer when not initialized or failed
                if (analytics != null)
                    analytics.setUserProperty(name, value);
                else {

                    if (pendingEvents == null)
                        pendingEvents = new ArrayList();
                    // Joined with '|', which getAnalytics splits again when it replays the queue.
                    pendingEvents.add(name + "|" + value);
                }
            } catch (Exception ex) {SoodexApp.logException(ex);}
        }
    }

    public static int getPurchaseDiscount() {
        try {
            return SoodexApp.getSpMgr().getInt("fbc_700", 1);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return 1;
    }

    public static int getRewardedAdPrizeThreshold() {
        // 20 is returned both when the key is missing and when reading throws.
        try {return SoodexApp.getSpMgr().getInt("fbc_400", 20);
        } catch (Exception ex) {SoodexApp.logException(ex);}

        // Default remote parameter value
        return 20;
    }

    public static int getRewardedAdTimeInMemory() {
        try {return SoodexApp.getSpMgr().getInt("fbc_701", (30 * 30));
        } catch (Exception ex) {SoodexApp.logException(ex);}

        return (10 * 30);
    }

    /**
     * setServerTimeAdjust stores only values from -12 to 12.
     */
    public static int getServerTimeAdjust() {
        try {
            // Correct values are between -12 and +12
            // Zero means the game will follow whatever device time
            return SoodexApp.getSpMgr().getInt("fbc_008", 0);
        } catch (Exception ex) {SoodexApp.logException(ex);}

        // Default uses device time
        return 0;
    }

    public static boolean isShopEnabled() {
        // It is only disabled
        // After a remote config is fetched
        try {
            // Only a stored 0 disables the shop; setShopEnabled removes the key to enable it.
            if (SoodexApp.getSpMgr().getInt("fbc_007", 1) == 0)
                return false;

        } catch (Exception ex) {SoodexApp.logException(ex);}

        // If it fails, always active
        return true;
    }

    public static int getTotalLevels() {
        try {
            // Returns 0 until applyTotalLevels stores a remote total, and it stores one only when
            // that total is larger than the current one.
            return SoodexApp.getSpMgr().getInt("fbc_003", 0);

        } catch (Exception ex) {
            // Set latest known value in case of failure
            return 7300;
        }
    }

    public static boolean isUseRewardedInterstitial() {
        // Read errors are ignored and not logged.
        try {return SoodexApp.getSpMgr().getBoolean("fbc_040", false);
        } catch (Exception ignored) {}
        // Return false in case there is an exception
        return false;
    }

    public static boolean isAlternativeAdsProvider() {
        try {
            return SoodexApp.getSpMgr().getBoolean("fbc_1000", false);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return false;
    }

    public static boolean isAltProviderLocalEnabled() {
        try {
            // Default is true
            return SoodexApp.getSpMgr().getBoolean("fbc_1001", true);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return false;
    }

    public static ConsentLevel getAdsConsentLevel() {
        try {
            // A stored number outside the ordinals makes the array index throw; the catch then
            // falls through, removes the key and returns ALLOW.
            return ConsentLevel.values()[SoodexApp.getSpMgr().getInt("fbc_1200",
                    ConsentLevel.ALLOW.ordinal())];

        } catch (Exception ex) {SoodexApp.logException(ex);}
        // Reached only after an exception, so a bad stored value is removed and later reads return
        // the default.
        SoodexApp.getSpMgr().remove("fbc_1200");
        return ConsentLevel.ALLOW;
    }

    /**
     * When a Context is given, the preference manager is obtained through initSpMgr(c) instead of
     * getSpMgr; the default is 70 in both cases.
     */
    public static int getGameIntLoadThreshold(Context c) {
        try {
            if (c != null)
                return SoodexApp.initSpMgr(c).getInt("fbc_1020", 70);

            return (SoodexApp.getSpMgr().getInt("fbc_1020", 70));
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return 70;
    }

    public static String getImageServerUrl(String def) {
        try {
            // Returns the caller's default when no URL is stored, for example after
            // setImageServerUrl got an empty value.
            return SoodexApp.getSpMgr().getString("fbc_200b", def);
            // Ignore Image Server local possible errors silently
        } catch (Exception ignored) {}
        return def;
    }

    public static long getInterstitialTimer() {
        try {
            // Default 5 minutes
            return SoodexApp.getSpMgr().getLong("fbc_721", 5 * 60 * 1000L);
        } catch (Exception ignored) {}
        return 5 * 60 * 1000L;
    }

    public static boolean isInterstitialUnified() {
        try {
            return SoodexApp.getSpMgr().getBoolean("fbc_722", false);
        } catch (Exception ignored) {}
        return false;
    }

    public static int getMainIntLoadAttempts() {
        try {
            // The default count is 10, used when the remote config never set a nonzero value.
            return SoodexApp.getSpMgr().getInt("fbc_1010", 10);
            // Unexpected error or info not available => return default
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return 10;
    }

    public static int getOwnAdsMinPlayed() {
        try {
            return SoodexApp.getSpMgr().getInt("fbc_712", 2);
        } catch (Exception ex) {SoodexApp.logException(ex);}
        return 2;
    }

    public static String getPartnerList() {
        try {
            // A stored empty string does not count, so the method falls through to the built-in
            // list below.
            String pl = SoodexApp.getSpMgr().getString("fbc_1100", ": Tappx|AdColony|AppLovin Corp.|Facebook|Google|ironSource Mobile|Liftoff|Pangle DSP|PubMatic|Tapjoy|Unity Ads|Yandex");
            if (pl != null && pl.length() > 0)
                return pl;

        } catch (Exception ex) {SoodexApp.logException(ex);}

        // When there is a problem fall back to the built-in list
        SoodexApp.getSpMgr().remove("fbc_1100");
        // Reached when the stored list is empty or reading threw; the key was removed just above,
        // so later reads start from the default.
        return ": Tappx|AdColony|AppLovin Corp.|Facebook|Google|ironSource Mobile|Liftoff|Pangle DSP|PubMatic|Tapjoy|Unity Ads|Yandex";
    }
}
