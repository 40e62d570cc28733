/*
 * Application singleton that sets up shared state when the process starts and then serves as a
 * static hub for settings. attachBaseContext applies the saved locale, and onCreate stores the
 * instance and context that every static getter depends on. Most other values are lazily loaded
 * and cached in static fields: the preferences manager, package info, service and image URLs, and
 * remote ad unit IDs. Server time is estimated from two stored timestamps written by
 * saveLastSyncTime. The class also builds dialogs, toasts, contact info, billing keys, restarts
 * the app and sends handled exceptions to Crashlytics.
 */
package com.valtetor.sudoku;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valtetor.library.ContactMgr;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.gui.MainActivity;
import com.valtetor.sudoku.gui.inputmethod.InputMethod;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.ConsentMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.SoundMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.IABTCF_helper;
import com.valtetor.sudoku.utils.billing.BillingManager;
import com.valtetor.sudoku2.R;

import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

/*
 * MAIN GAME PUBLIC SETTINGS
 *
 */
public class SoodexApp extends Application {
    /**
     * Used as the key for every SoodexCrypt.decrypt call below. It is filled by loadPackageInfo
     * from a string resource, so getAppHash must be used instead of reading this field directly.
     */
    private static String appHash;


    // Vars for public game settings
    private static SoodexApp instance;  // Singleton for SOODEX APP
    /**
     * Null until onCreate runs, and attachBaseContext runs before that. Static getters that
     * dereference it, such as loadPackageInfo and loadUrls, therefore only work after onCreate.
     */
    private static Context appContext;  // Singleton for Application Context
    /**
     * Built lazily by getBillingManager and left null if decrypting the product lists fails, so
     * the next call tries again.
     */
    private BillingManager billingManager;
    /**
     * Both are set together in loadPackageInfo. gameIdText is the raw resource string, and gameId
     * is the GameID constant at that index.
     */
    private static String gameIdText;
    private static GamesSoodex.GameID gameId;

    /**
     * Wraps the base context in one whose configuration carries the locale from LanguageMgr, so
     * the resources the app resolves use the chosen language. SplitCompat.install runs after super
     * so that code and resources from dynamically delivered feature modules are reachable.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Configuration config = new Configuration();
        config.setLocale(LanguageMgr.getLocale(base));
        super.attachBaseContext(base.createConfigurationContext(config));
        SplitCompat.install(this);
    }

    /*
     * Singleton key for SOODEX APP
     */
    public static SoodexApp getInstance() {
        return SoodexApp.instance;
    }

    /*
     * Create if required, and return a singleton object for SharedPreferences Manager
     */
    private static SPMgr spMgr;

    /**
     * Lazy getter; it delegates to initSpMgr, which may return null, so it can also return null
     * when construction fails.
     */
    public static SPMgr getSpMgr() {
        if (spMgr == null) {
            spMgr = initSpMgr(appContext);
        }
        return spMgr;
    }

    /**
     * Reuses an existing manager if there is one. If constructing SPMgr throws a
     * NullPointerException, the error is logged and null is returned, so a later call tries again.
     */
    public static SPMgr initSpMgr(Context con) {
        try {
            if (spMgr == null) {
                spMgr = new SPMgr(con);
            }
            return spMgr;
        } catch(NullPointerException ne) {
            logException(new Exception("SPMgr(mContext), con mContext nulo"));
        }
        return null;
    }

    /**
     * Server time of the last sync, stored under "sp4" by saveLastSyncTime. It is 0 when no sync
     * has happened, and getCurrentTimeMillis treats 0 as "unknown".
     */
    public static long getLastSyncTime() {
        return getSpMgr().getLong("sp4", 0L);
    }

    /**
     * The adjustment is in hours and is converted to milliseconds. For example, an adjustment of 2
     * adds 2 × 3,600,000 = 7,200,000 ms to the stored sync time.
     */
    public static long getAdjustedSyncTime() {
        long serverTimeAdjust = FirebaseMgr.getServerTimeAdjust() * 3600000L;
        return getLastSyncTime() + serverTimeAdjust;
    }

    private static String serviceUrlNp;
    /**
     * Lazy getter; loadUrls fills all the URL fields at once. If loading fails, this still returns
     * null.
     */
    public static String getServiceUrlNp() {
        if (serviceUrlNp == null) {
            loadUrls();
        }
        return serviceUrlNp;
    }

    private static String serviceUrl;
    public static String getServiceUrl() {
        if (serviceUrl == null) {
            loadUrls();
        }
        return serviceUrl;
    }

    /*
     * Create if required, & return a singleton object for Sound Manager
     */
    private static SoundMgr soundMgr;

    /**
     * Created on first use with the application context, so it must not be called before onCreate.
     */
    public static SoundMgr getSoundMgr() {
        if (soundMgr == null) {
            soundMgr = new SoundMgr(SoodexApp.getAppContext());
        }
        return soundMgr;
    }

    /*
     * Return the application context
     */
    public static Context getAppContext() {
        return SoodexApp.appContext;
    }

    /**
     * Shorthand for reportException with no breadcrumb message.
     */
    public static void logException(Throwable thrBl)
    {
        reportException(thrBl, null);
    }

    /**
     * In debug builds it also writes to logcat. A non-null message is logged to Crashlytics before
     * the exception is recorded, so the message appears as a breadcrumb on that report. Any
     * failure inside is swallowed, so reporting never throws to the caller.
     */
    public static void reportException(Throwable ex, String message) {
        try {
            if (BuildConfig.DEBUG) logError("Crashlytics.handledException", "message: " + (message == null ? "null" : message) +
                    " Throwable: " + (ex.getMessage() == null ? "null" : ex.getMessage()));
            if (message != null) {
                FirebaseCrashlytics.getInstance().log(message);  // Registrar mensaje en Firebase
            }
            FirebaseCrashlytics.getInstance().recordException(ex);  // Registrar excepción en Firebase
        }
        catch (Exception ctlt) {
        }
    }

    public static final List validHashes = Arrays.asList("55DA33229ECCEE1A11A18F67A36818EE", "C0D5A19987A0E986685A0E58EE4F675E", "AFAAF58D886021C4400C74D4CB83AE05");

    /**
     * Lifecycle state of the game screen, stored through setActivityStatus and read by
     * getActivityStatus. It starts as destroyed.
     */
    public enum GameActivityStatus{
        destroyed,
        requested,
        started,
        created
    }

    /**
     * Chooses which folder getImageUrl appends. ROOT falls to the default branch and returns the
     * bare root URL.
     */
    public enum ImageType{
        ROOT,
        MAP,
        DC_MAP,
        AD,
        EVENT,
        SCREENSHOT
    }

    // Vars for public game settings
    private static DailyChallengeMgr dailyChallengeMgr;
    private static EventMgr eventMgr;
    private static AchievementMgr achievementMgr;
    private static String versionName;
    private static String packageName;
    private static String appName;
    private static String adSlotOne;
    private static String admobAppId;
    private static String bannerAdId;
    private static String interstitialAdId;
    private static String rewardedAdId;
    private static String adSlotSix;
    private static String rewardedInterstitialAdId;
    /**
     * Three states: null means the remote config has not been read yet, and the ad ID getters use
     * that to trigger loadFirebaseConfig once.
     */
    private static Boolean adMobDynamic = null;
    private static Boolean consentFlag;
    private static boolean playGamesInitialized = false;
    private static boolean playGamesReady = false;
    public static boolean levelDataDialogOpen = false;
    private static boolean appInitialized = false;
    private static boolean spareFlag = false;
    /**
     * Decided on the first logDebug call and then cached for the life of the process.
     */
    private static Boolean devUser;
    private static Boolean adsAllowed;
    /**
     * -1 marks these values as not loaded yet. getVersionCode and getBuildNumber reload while the
     * value is negative.
     */
    private static int versionCode = -1;
    private static int buildNumber = -1;
    private static boolean adsDisabled = false;
    private static GameActivityStatus activityStatus = GameActivityStatus.destroyed;

    // Code you want to run during the app initialize, before any activities are created
    @Override
    public void onCreate() {
        // The instance and context must be stored before initManagers, because the managers and
        // getters it reaches read appContext.
        super.onCreate();
        // Set singleton instance of the application
        SoodexApp.instance = this;

        // Set context
        SoodexApp.appContext = this.getApplicationContext();

        initManagers();
    }

    /**
     * spMgr is replaced unconditionally, even if getSpMgr already created one. Play Games is only
     * initialized when ads are allowed and at least one of these holds: a Google account, a
     * signed-in user, ALLOW consent from Firebase, or a FULL IABTCF ad configuration.
     */
    private void initManagers() {
        spMgr = new SPMgr(appContext);
        eventMgr = EventMgr.getActiveEvent();
        achievementMgr = new AchievementMgr();

        if (isAdsAllowed() && (UserMgr.isGoogleAccount() || UserMgr.isSignedIn() ||
                FirebaseMgr.getAdsConsentLevel() == FirebaseMgr.ConsentLevel.ALLOW ||
                ConsentMgr.getAdConfiguration() == IABTCF_helper.AdConfiguration.FULL)) {
            initPlayGames();
        }
    }

    /**
     * The flag makes repeat calls do nothing, so the SDK is initialized at most once per process.
     */
    public void initPlayGames() {
        if (!playGamesInitialized) {
            PlayGamesSdk.initialize(this);
            playGamesInitialized = true;
        }
    }

    public static boolean isAdMobDynamic() {
        // loadFirebaseConfig fills adMobDynamic as a side effect.
        if (adMobDynamic == null) {
            loadFirebaseConfig();
        }
        return adMobDynamic;
    }

    /**
     * Caches the first answer from ConsentMgr. Later changes only take effect through
     * setConsentFlag.
     */
    public static boolean getConsentFlag() {
        if (consentFlag == null) {
            consentFlag = ConsentMgr.isAdsAllowed();
        }
        return consentFlag;
    }

    public static boolean isPlayGamesReady() {
        return playGamesReady;
    }

    public static boolean isAppInitialized() {
        return appInitialized;
    }

    /**
     * Any exception, for example when appContext is not set yet, leaves the result false.
     */
    public static boolean isNetworkAvailable() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    SoodexApp.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (connectivityManager.getActiveNetworkInfo() != null && activeNetworkInfo.isConnected())
                isConnected = true;
        }
        catch (Exception ignored) {
        }

        // Indicate whether network is connected or not
        return isConnected;
    }

    /**
     * Read once from preferences with a default of true, then cached. A missing key therefore
     * means ads are allowed.
     */
    public static boolean isAdsAllowed() {
        if (adsAllowed == null) {
            adsAllowed = getSpMgr().getBoolean("css.SApg_001", true);
        }
        return adsAllowed;
    }

    public static boolean isAdsDisabled() {
        return adsDisabled;
    }

    public static boolean isSpareFlag() {
        return spareFlag;
    }

    /**
     * Fills every package-derived field in one pass, and each lazy getter below calls it when its
     * own field is unset. If a step throws, the fields set before it keep their values and the
     * rest stay unset.
     */
    public static void loadPackageInfo() {
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // The installed version name gets a "v" prefix; for example, 2.3 becomes "v2.3".
            versionName = "v" + pInfo.versionName;
            versionCode = pInfo.versionCode;
            // Fixed constant, not read from the package, so getBuildNumber only triggers a load
            // while it is still -1.
            buildNumber = 247;

            packageName = pInfo.packageName;
            appHash = appContext.getResources().getString(R.string.MY_APP_HASH);
            appName = appContext.getResources().getString(R.string.app_name);
            gameIdText = appContext.getResources().getString(R.string.MY_APP_ID);
            // The resource string is used as an index into GameID. For example, "3" selects the
            // fourth constant. A non-numeric or out-of-range value throws and is logged, leaving
            // gameId null.
            gameId = GamesSoodex.GameID.values()[Integer.parseInt(gameIdText)];
        }
        catch (Exception ne) {
            logException(ne);
        }
    }

    /**
     * Reads the remote ad setup: a '|'-separated string whose first field selects the layout. Only
     * option 1 with exactly 8 fields assigns the seven ad values, in order. For example,
     * "1|a|b|c|d|e|f|g" sets adSlotOne=a through rewardedInterstitialAdId=g. Any other shape
     * leaves the previous values in place.
     */
    public static void loadFirebaseConfig() {
        try {
            // The assignment inside the condition stores isAdMobDynamic() in adMobDynamic
            // before it is tested, so adMobDynamic is set even when the remote config is off or
            // later parsing fails.
            if (adMobDynamic = FirebaseMgr.isAdMobDynamic()) {

                String fbStr = FirebaseMgr.getAdMobConfig();

                if (fbStr != null) {
                    String[] fbArr = SoodexTools.splitString(fbStr, '|');

                    // At least three fields are required before the option is parsed. A
                    // non-numeric first field throws NumberFormatException, which is logged by the
                    // catch below.
                    if (fbArr.length > 2) {
                        // Analizar cada sección del string de Firebase
                        int option = Integer.valueOf(fbArr[0]);

                        switch (option) {
                            case 1:
                                if (fbArr.length == 8) {
                                    adSlotOne = fbArr[1];
                                    admobAppId = fbArr[2];
                                    bannerAdId = fbArr[3];
                                    interstitialAdId = fbArr[4];
                                    rewardedAdId = fbArr[5];
                                    adSlotSix = fbArr[6];
                                    rewardedInterstitialAdId = fbArr[7];
                                }
                                break;
                        }
                        // Runs for every option once the length check passes, even when nothing
                        // was assigned, so it uses whatever admobAppId already holds.
                        setAdMobAppId();
                    }
                }
            }
        }
        catch (Exception ne) {
            logException(ne);
        }
    }

    /**
     * Writes the app ID into the metaData bundle that PackageManager returns. If the manifest has
     * no meta-data, the bundle is null and the resulting exception is logged.
     */
    private static void setAdMobAppId() {
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            bundle.putString("com.google.android.gms.ads.APPLICATION_ID", admobAppId);
        }
        catch (Exception ne) {
            logException(ne);
        }
    }

    private static String imageRootUrl;
    private static String gameImageUrl;
    /**
     * serviceUrl and serviceUrlNp come straight from resources. imageRootUrl may be replaced
     * through FirebaseMgr, and it is also a format pattern for the game-specific URL.
     */
    public static void loadUrls() {
        try {
            serviceUrl = appContext.getString(R.string.URL_SOODEX_SERVICE);
            serviceUrlNp = appContext.getString(R.string.URL_SOODEX_SERVICE_NP);
            imageRootUrl = FirebaseMgr.getImageServerUrl(appContext.getString(R.string.URL_IMAGE_ROOT));
            // The game id is zero-padded to two digits and substituted into the root pattern; for
            // example, "7" becomes "07".
            gameImageUrl = String.format(Locale.ROOT, imageRootUrl, String.format(Locale.ROOT, "%02d", Integer.parseInt(getGameIdText())));
        }
        catch (Exception ne) {
            logException(ne);
        }
    }

    /**
     * Debug messages are printed in debug builds, and also in release builds for the three listed
     * account keys. If no account key exists on the first call, devUser is cached as false, so
     * signing in later does not enable logging.
     */
    public static void logDebug(String tag, String message) {
        try {
            // Display if DEBUG or developer study case
            if (devUser == null) {
                if (UserMgr.getAccountKey() != null) {
                    devUser = (UserMgr.getAccountKey().equals("g00000000000000000001") ||
                            UserMgr.getAccountKey().equals("g00000000000000000002") ||
                            UserMgr.getAccountKey().equals("100000000000000000003"));
                } else {
                    devUser = false;
                }
            }
            // Every log helper prefixes its tag with "SDX_" so the app's lines can be filtered
            // together.
            if (BuildConfig.DEBUG || devUser) {
                Log.d("SDX_" + tag, message);
            }
        }
        catch (Exception ignored) {

        }
    }

    public static void logError(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                Log.e("SDX_" + tag, message);
            }
        }
        catch (Exception ignored) {
        }
    }

    public static void logInfo(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                Log.i("SDX_" + tag, message);
            }
        }
        catch (Exception ignored) {
        }
    }

    /*
     * Drop the cached Daily Challenge Manager object
     */
    public static void clearDailyChallengeMgr() {
        dailyChallengeMgr = null;
    }

    /**
     * If Crashlytics logging throws, the failure itself is reported together with the same
     * message.
     */
    public static void recordCrashMessage(String message) {
        try {
            FirebaseCrashlytics.getInstance().log(message);
        }
        catch (Exception te) {
            reportException(te, message);
        }
    }

    /*
     * Drop the cached Event Manager object
     */
    public static void clearEventMgr() {
        eventMgr = null;
    }

    public static void logWarning(String tag, String message) {
        try {
            if (BuildConfig.DEBUG) {
                Log.w("SDX_" + tag, message);
            }
        }
        catch (Exception ignored) {
        }
    }

    /*
     * Create a dialog with the two-button layout
     */
    public static Dialog createDialog(Context con) {
        // Returns null if creating the dialog fails. requestFeature must run before
        // setContentView, otherwise the window rejects it.
        Dialog localDialog = null;
        try {
            localDialog = new Dialog(con);
            localDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            localDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            localDialog.getWindow().setWindowAnimations(R.style.dialog_animation_in);
            localDialog.setContentView(R.layout.dialog_2button);
        }
        catch (Exception ne) {
            logException(ne);
        }
        return localDialog;
    }

    /**
     * Schedules MainActivity to launch 100 ms after now, then ends the process with System.exit,
     * so any state not yet persisted is lost. FLAG_CANCEL_CURRENT replaces an earlier pending
     * restart with the same request code. The mutability flag is required on Android 12 and later.
     */
    public static void restartApp() {
        Context context = SoodexApp.getAppContext();
        Intent mStartActivity = new Intent(context, MainActivity.class);
        int mPendingIntentId = 11111978;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /*
     * Obtain singleton Achievement Manager object
     */
    public static AchievementMgr getAchievementMgr() {
        if (achievementMgr == null) {
            achievementMgr = new AchievementMgr();
        }
        return achievementMgr;
    }

    public static void setConsentFlag(boolean consentFlag) {
        SoodexApp.consentFlag = consentFlag;
    }

    /**
     * Each ad ID getter follows the same pattern. It loads the remote config on first use. When
     * dynamic ads are on and the remote ID is non-empty, it returns that ID. Otherwise it logs the
     * gap and falls back to the ID bundled in resources.
     */
    public static String getBannerAdId(Context con) {
        if (adMobDynamic == null) {
            loadFirebaseConfig();
        }
        // The null check covers the case where loadFirebaseConfig threw before assigning
        // adMobDynamic, which sends the call to the resource fallback.
        if (adMobDynamic != null && adMobDynamic) {
            if (bannerAdId != null && bannerAdId.length() > 0) {
                return bannerAdId;
            }
            else {
                logException(new InvalidParameterException("Banner ID NULL"));
            }
        }
        return con.getString(R.string.ADMOB_BANNER_ID);
    }

    public static void markPlayGamesReady() {
        playGamesReady = true;
    }

    public static String getInterstitialAdId(Context con) {
        if (adMobDynamic == null) {
            loadFirebaseConfig();
        }
        if (adMobDynamic != null && adMobDynamic) {
            if (interstitialAdId != null && interstitialAdId.length() > 0) {
                return interstitialAdId;
            }
            else {
                logException(new InvalidParameterException("Interstitial ID NULL"));
            }
        }
        return con.getString(R.string.ADMOB_INTERSTITIAL_END_ID);
    }

    public static void setActivityStatus(GameActivityStatus status){
        activityStatus = status;
    }

    public static String getRewardedInterstitialAdId(Context con) {
        if (adMobDynamic == null) {
            loadFirebaseConfig();
        }
        if (adMobDynamic != null && adMobDynamic) {
            if (rewardedInterstitialAdId != null && rewardedInterstitialAdId.length() > 0) {
                return rewardedInterstitialAdId;
            }
            else {
                logException(new InvalidParameterException("RewardedInt ID NULL"));
            }
        }
        return con.getString(R.string.ADMOB_REWARDED_INTERSTITIAL_ID);
    }

    public static void setAppInitialized(boolean appInitialized) {
        SoodexApp.appInitialized = appInitialized;
    }

    public static String getRewardedAdId(Context con) {
        if (adMobDynamic == null) {
            loadFirebaseConfig();
        }
        if (adMobDynamic != null && adMobDynamic) {
            if (rewardedAdId != null && rewardedAdId.length() > 0) {
                return rewardedAdId;
            }
            else {
                logException(new InvalidParameterException("Rewarded ID NULL"));
            }
        }
        return con.getString(R.string.ADMOB_REWARDED_GAME_ID);
    }

    /**
     * Allowing ads deletes the stored key, so isAdsAllowed falls back to its default of true after
     * a restart. Disallowing stores false and also clears adsDisabled.
     */
    public static void setAdsAllowed(boolean adsAllowed) {
        SoodexApp.adsAllowed = adsAllowed;
        if (SoodexApp.adsAllowed) {
            getSpMgr().remove("css.SApg_001");
        }
        else {
            SoodexApp.adsDisabled = false;
            getSpMgr().putBoolean("css.SApg_001", adsAllowed);
        }
    }

    public static String getAppHash() {
        if (appHash == null) {
            loadPackageInfo();
        }
        return appHash;
    }

    /**
     * Stores two timestamps: the server time under "sp4" and the local device time of the sync
     * under "sp_dlst001". getCurrentTimeMillis combines them to estimate server time later.
     */
    public static void saveLastSyncTime(long timeMill) {
        getSpMgr().putLong("sp4", timeMill);
        getSpMgr().putLong("sp_dlst001", System.currentTimeMillis());
        try {
            // Both managers are refreshed against the new clock. A failure here is ignored,
            // because the timestamps are already saved.
            SoodexApp.getDailyChallengeMgr().syncWithClock();
            getEventMgr().refresh();
        }
        catch (Exception ignored) {
        }
    }

    public static String getGameIdText(){
        if (gameIdText == null) {
            loadPackageInfo();
        }
        return gameIdText;
    }

    public static void setAdsDisabled(boolean adsDisabled) {
        SoodexApp.adsDisabled = adsDisabled;
    }

    public static String getAppName(){
        if (appName == null) {
            loadPackageInfo();
        }
        return appName;
    }

    public static void setSpareFlag(boolean spareFlag) {
        SoodexApp.spareFlag = spareFlag;
    }

    public static String getAppPackage(){
        if (packageName == null) {
            loadPackageInfo();
        }
        return packageName;
    }

    /**
     * con must be a FragmentActivity, since the cast throws otherwise. Empty or null messages show
     * nothing. The toast uses the custom toast layout instead of the default look.
     */
    public static void showToast (Context con, String msg) {

        if (msg != null && msg.length() > 0) {
            LayoutInflater inflater = ((FragmentActivity) con).getLayoutInflater();

            @SuppressLint("InflateParams") View mensajeLayout = (LinearLayout) inflater.inflate(R.layout.toast, null);

            if (mensajeLayout != null) {
                TextView mensaje = mensajeLayout.findViewById(R.id.toast_tvDescription);
                mensaje.setText(msg);

                Toast toastMsg = new Toast(con);
                toastMsg.setDuration(Toast.LENGTH_LONG);
                toastMsg.setView(mensajeLayout);
                toastMsg.show();
            }
        }
    }

    public static int getVersionCode(){
        if (versionCode < 0) {
            loadPackageInfo();
        }
        return versionCode;
    }

    public static int getBuildNumber () {
        if (buildNumber < 0) {
            loadPackageInfo();
        }
        return buildNumber;
    }

    public static String getVersionName(){
        if (versionName == null) {
            loadPackageInfo();
        }
        return versionName;
    }

    /**
     * Instance method because BillingManager.getInstance takes this Application. The product ID
     * lists are stored encrypted in resources. They are decrypted with the app hash and split on
     * '|' before being passed on. Any failure is reported and null is returned, so callers must
     * handle null.
     */
    public BillingManager getBillingManager() {
        if (billingManager == null) {
            try {
                // Store known Billing Products  localized and encrypted
                String[] knownNonConsumable = SoodexTools.splitString(SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownNonConsumables)), '|');
                String[] knownConsumable = SoodexTools.splitString(SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownConsumables)), '|');
                String[] knownSubscriptions = SoodexTools.splitString(SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownSubscriptions)), '|');
                String knownPlayPass = SoodexCrypt.decrypt(getAppHash(), getString(R.string.PU_knownPlayPass));

                // BillingManager singleton localized
                billingManager = BillingManager.getInstance(this, knownNonConsumable,
                        knownConsumable, knownSubscriptions, knownPlayPass);
            } catch (Exception te) {
                reportException(te, "BillingManager init failed");
            }
        }
        return billingManager;
    }

    /**
     * Joins three decrypted resource parts in header, body, footer order. If any decryption
     * throws, the result is null rather than a partial key.
     */
    public static String buildBillingKey(){
        String key = null;
        try {
            key = SoodexCrypt.decrypt(getAppHash(), SoodexApp.getAppContext().getString(R.string.BILLING_HEADER)) +
                    SoodexCrypt.decrypt(getAppHash(), SoodexApp.getAppContext().getString(R.string.BILLING_BODY)) +
                    SoodexCrypt.decrypt(getAppHash(), SoodexApp.getAppContext().getString(R.string.BILLING_FOOTER));
        } catch (Exception spe) {
            logException(spe);
        }
        return key;
    }

    /**
     * Returns the integer before the first '/'. For example, "12/abc" gives 12. An input with no
     * slash (indexOf returns -1), a non-numeric prefix or null all give 0.
     */
    public static int parseIdPrefix(String stringId) {
        try {
            String idStr = stringId.substring(0, stringId.indexOf("/"));
            return Integer.parseInt(idStr);
        }
        catch (Exception te) {
            return 0;
        }
    }

    /*
     * Obtain singleton Daily Challenge Manager object
     */
    public static DailyChallengeMgr getDailyChallengeMgr() {
        // Construction may fail. A NumberFormatException is swallowed silently, while other
        // exceptions are logged. In both cases null is returned and the next call tries again.
        if (dailyChallengeMgr == null) {
            try {
                dailyChallengeMgr = new DailyChallengeMgr(SoodexApp.getAppContext());
            }
            catch (NumberFormatException ignored) {
            }
            catch (Exception e) {
                logException(e);
            }
        }
        return dailyChallengeMgr;
    }

    /**
     * Server time now: the last synced server time, shifted by the server time adjustment, plus
     * the time since that sync, or 0 before the first sync.
     */
    public static long getCurrentTimeMillis() {
        return (getLastSyncTime() == 0) ? 0 : getAdjustedSyncTime() + getTimeSinceSync();
    }

    /**
     * Local milliseconds elapsed since the last saveLastSyncTime call. If the preference read
     * throws, the fallback constant is used as the last sync time.
     */
    public static long getTimeSinceSync() {
        long lastSync = 279586800000L;
        try {
            lastSync = getSpMgr().getLong("sp_dlst001", 279586800000L);
        }
        catch (Exception ne) {
            logException(ne);
        }
        logDebug("SYNC", "ElapsedTime: " + (System.currentTimeMillis() - lastSync));
        // System.currentTimeMillis is read a second time here, so the returned value can be
        // slightly larger than the one logged above.
        return System.currentTimeMillis() - lastSync;
    }

    /*
     * Return array with app and user info
     */
    public static String[] buildContactInfo(String emailComments) {
        // Fills the contact fields by ContactMgr.EmailFields ordinal. The game id is padded to two
        // digits, as in loadUrls, and the device line reads as "manufacturer (model)".
        String[] emailInfo = ContactMgr.createEmailFields();

        // Complete emailInfo array fields
        emailInfo[ContactMgr.EmailFields.GAME_ID.ordinal()] = String.format(Locale.ROOT, "%02d", Integer.parseInt(getGameIdText()));
        emailInfo[ContactMgr.EmailFields.GAME_VERSION.ordinal()] = getVersionName();
        emailInfo[ContactMgr.EmailFields.GAME_NAME.ordinal()] = getAppName();
        emailInfo[ContactMgr.EmailFields.DEVICE_MODEL.ordinal()] = (Build.MANUFACTURER + " (" + Build.MODEL + ")");
        emailInfo[ContactMgr.EmailFields.DEVICE_OS.ordinal()] = String.valueOf(Build.VERSION.SDK_INT);
        emailInfo[ContactMgr.EmailFields.USER_ACCOUNT_DATA.ordinal()] = UserMgr.getAccountData();
        emailInfo[ContactMgr.EmailFields.USER_NICKNAME.ordinal()] = UserMgr.getUserToken();
        emailInfo[ContactMgr.EmailFields.USER_TYPE.ordinal()] = UserMgr.getUserType();
        emailInfo[ContactMgr.EmailFields.USER_LANGUAGE.ordinal()] = LanguageMgr.getLanguageCode(getAppContext());
        emailInfo[ContactMgr.EmailFields.USER_LEVEL_UNLOCKED.ordinal()] = String.valueOf(UserMgr.getCurrentLevel());
        emailInfo[ContactMgr.EmailFields.USER_VALIDATION_MODE.ordinal()] = GameSetupMgr.getValidationModeCode();
        emailInfo[ContactMgr.EmailFields.USER_KEYBOARD.ordinal()] = InputMethod.getSelected().name();

        // Add extra comments
        if (emailComments != null && emailComments.length() > 0) {
            // Extra comments always begin on a new line. For example, "hi" is stored as "\nhi",
            // and text that already starts with "\n" is kept as is.
            if (emailComments.startsWith("\n")) {
                emailInfo[ContactMgr.EmailFields.USER_EXTRA.ordinal()] = emailComments;
            }
            else {
                emailInfo[ContactMgr.EmailFields.USER_EXTRA.ordinal()] = "\n".concat(emailComments);
            }
        }

        return emailInfo;
    }

    /*
     * Obtain singleton Event Manager object
     */
    public static EventMgr getEventMgr() {
        // Returns the active event, possibly null. clearEventMgr forces the next call to look it
        // up again.
        if (eventMgr == null) {
            eventMgr = EventMgr.getActiveEvent();
        }
        return eventMgr;
    }

    public static GameActivityStatus getActivityStatus(){
        return activityStatus;
    }

    /* Provides the available version of the enumerator object "gameId" from the GameConfig module */
    public static GamesSoodex.GameID getGameIdEnum(){
        return gameId;
    }

    /**
     * Ads and screenshots are shared folders under the root URL. Maps, daily challenge maps and
     * events live under the game-specific URL built in loadUrls.
     */
    public static String getImageUrl(ImageType type) {
        // Obtiene la URL correcta en función del tipo de imagen
        if (imageRootUrl == null) {
            loadUrls();
        }

        switch (type) {
            case AD:
                return imageRootUrl + appContext.getString(R.string.URL_IMAGE_FOLDER_ADS);
            case MAP:
                return gameImageUrl + appContext.getString(R.string.URL_IMAGE_FOLDER_MAPS);
            case DC_MAP:
                return gameImageUrl + appContext.getString(R.string.URL_IMAGE_FOLDER_DC_MAPS);
            case EVENT:
                return gameImageUrl + appContext.getString(R.string.URL_IMAGE_FOLDER_EVENTS);
            case SCREENSHOT:
                return imageRootUrl + appContext.getString(R.string.URL_IMAGE_FOLDER_SCREENSHOTS);
            default:
                return imageRootUrl;
        }
    }

    /**
     * Runs only while the "sp_ssl001" preference is true. It updates the security provider through
     * Play services, then initializes a TLSv1.2 context with default managers.
     */
    public void installSslProvider() {
        try {
            if (getSpMgr().getBoolean("sp_ssl001", false)) {
                ProviderInstaller.installIfNeeded(getApplicationContext());
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();

                // The flag is cleared only after every step succeeds. If any step throws, the flag
                // stays set and the next call tries again.
                getSpMgr().remove("sp_ssl001");
            }
        } catch (Exception e) {
            logException(e);
        }
    }
}
