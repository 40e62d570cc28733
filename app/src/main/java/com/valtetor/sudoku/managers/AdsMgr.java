package com.valtetor.sudoku.managers;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.valtetor.library.GamesSoodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.SDX_InterstitialActivity;

/**
 * The ad policy: which network mediates, whether an interstitial or a rewarded ad is due, the
 * banner's state and the wheels' odds. Remote values come from FirebaseMgr.
 */
public class AdsMgr {

    /** Indexed by the analytics placement number ("rwd_1" = EXIT_2_STARS, ...). */
    public enum RewardedLocation {
        NONE, EXIT_2_STARS, GAME_OVER, STATUS_BAR, DAILY_CHALLENGE, REWARDED_INTERSTITIAL, HINT, EVENT
    }

    public enum CallingActivity {MAIN, GAME}

    /** Seconds between interstitials (FirebaseMgr.getInterstitialCoolDown). */
    public static long interstitialInterval = 4 * 60L;
    /** Games to start before the first interstitial. */
    public static int interstitialStartLevel = 1;
    /** Seconds after a rewarded ad showed before its reward is given anyway. */
    public static int rewardFallbackSeconds = 30;
    public static int rewardedRetryLimit = 3;
    /** Failed loads before the backfill ad unit is used. */
    public static int backfillAttemptThreshold = 2;
    public static float defaultPreLoadingThreshold = 0.5f;

    private static final int[][] WHEEL_ODDS = {
            {99, 99, 99, 99}, {60, 99, 99, 99}, {40, 75, 99, 99}, {30, 60, 85, 99}, {25, 50, 70, 88}};

    /** Consent given to limited ads only (GDPR without full consent). */
    private static boolean gdprMode;
    private static boolean consentResolved;
    private static boolean maxInitialized;
    private static boolean rewardedLoaded;
    private static long lastAdTime;
    private static InterstitialAd cachedInterstitial;
    private static long cachedInterstitialTime;
    private static int bannerFailCount;

    public static void initialize() {
        interstitialInterval = FirebaseMgr.getInterstitialCoolDown();
        if (!FirebaseMgr.isInterstitialAtStart()) {
            resetAdTimer();
        }
    }

    /** A new version may lay the banner out anew. */
    public static void onVersionUpgrade() {
        for (int orientation = 0; orientation <= 2; orientation++) {
            SoodexApp.getSpMgr().remove("spad_001" + orientation);
        }
        bannerFailCount = 0;
    }

    public static void onMaxInitialized() {
        maxInitialized = true;
    }

    public static void releaseActivity(CallingActivity activity) {
        if (activity == CallingActivity.MAIN) {
            clearInterstitial();
        }
    }

    public static void setConsentResolved(boolean resolved) {
        consentResolved = resolved;
    }

    public static void setGdprMode(boolean gdpr) {
        gdprMode = gdpr;
    }

    /** AppLovin MAX mediates instead of AdMob. */
    public static boolean isMaxMediation() {
        return FirebaseMgr.isAlternativeAdsProvider() && FirebaseMgr.isAltProviderLocalEnabled();
    }

    /** Ads are shown to this player and their SDK can load them. */
    public static boolean isAdsEnabled() {
        return !UserMgr.isPremium() && !UserMgr.isSubscribed() && ConsentMgr.isAdsAllowed()
                && (maxInitialized || !isMaxMediation());
    }

    /** Enough games were started and the interval since the last full-screen ad has passed. */
    public static boolean shouldShowInterstitial() {
        return isAdsEnabled() && UserStatsMgr.getGamesStarted(-1) >= interstitialStartLevel
                && System.currentTimeMillis() - lastAdTime >= interstitialInterval * 1000;
    }

    /** Restarts the interval after a full-screen ad. */
    public static void resetAdTimer() {
        lastAdTime = System.currentTimeMillis();
    }

    public static InterstitialAd getCachedInterstitial() {
        return cachedInterstitial;
    }

    public static long getCachedInterstitialTime() {
        return cachedInterstitialTime;
    }

    public static void clearInterstitial() {
        cachedInterstitial = null;
        cachedInterstitialTime = 0;
    }

    public static void markInterstitialShown() {
        clearInterstitial();
        resetAdTimer();
    }

    /** The own ad shown when no network ad is at hand. */
    public static Intent buildOwnAdIntent(Context context) {
        // The house ad shows one of the other games that have an ad, passed as "gameID".
        java.util.List<Integer> offered = new java.util.ArrayList<>();
        for (int i = 0; i < GamesSoodex.getGameCount(); i++) {
            GamesSoodex game = new GamesSoodex(context, GamesSoodex.getGameByIndex(i), GamesSoodex.GameID.NONE);
            if (game.getGameId() != SoodexApp.getGameIdEnum() && game.isAvailable() && game.isAdAvailable()) {
                offered.add(game.getGameId().ordinal());
            }
        }
        return new Intent(context, SDX_InterstitialActivity.class)
                .putExtra("gameID", offered.isEmpty() ? 0 : offered.get(new java.util.Random().nextInt(offered.size())));
    }

    /** The campaign the own ad's store link carries. */
    public static String getReferrerTag() {
        return SoodexApp.getSpMgr().getBoolean("sp_ref001", false) ? "referred" : "organic";
    }

    public static boolean isRewardedEnabled(RewardedLocation location) {
        return location != RewardedLocation.NONE && !UserMgr.isPremium()
                && (location != RewardedLocation.REWARDED_INTERSTITIAL || FirebaseMgr.isUseRewardedInterstitial());
    }

    public static boolean shouldPreloadRewarded(RewardedLocation location) {
        return isRewardedEnabled(location) && !rewardedLoaded;
    }

    /** The placement whose rewarded ad the player chose to watch. */
    public static void setRewardedLocation(RewardedLocation location) {
        FirebaseMgr.logEvent("rwd_optin_" + location.ordinal(), null);
    }

    public static void setRewardedLoaded(boolean loaded) {
        rewardedLoaded = loaded;
    }

    /** Kept per screen orientation. */
    public static int getBannerHeight(int orientation) {
        return SoodexApp.getSpMgr().getInt("spad_001" + orientation, 0);
    }

    public static void saveBannerHeight(int orientation, int height) {
        SoodexApp.getSpMgr().putInt("spad_001" + orientation, height);
    }

    public static void increaseBannerFailCount() {
        bannerFailCount++;
    }

    public static void resetBannerFailCount() {
        bannerFailCount = 0;
    }

    public static int getBannerFailCount() {
        return bannerFailCount;
    }

    /**
     * Cumulative chances (1..99) of the wheel's easy, normal, hard and very hard slots; a roll
     * above the last gives master. Only difficulties up to the given one can come out.
     */
    public static int[] getWheelOdds(int maxDifficulty) {
        return WHEEL_ODDS[Math.max(1, Math.min(5, maxDifficulty)) - 1].clone();
    }

    public static void trackDifficulty(int difficulty) {
        FirebaseMgr.logEvent("wheel_difficulty_" + difficulty, null);
    }
}
