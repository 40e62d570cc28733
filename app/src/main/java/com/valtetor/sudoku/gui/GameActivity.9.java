package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.SoundMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {

    /**
     * adShowCount: 0 means no interstitial, 1 means loaded here, 2 means taken from the AdsMgr
     * cache. hintLimit counts consecutive interstitial load failures.
     */
    private int adShowCount, adState, activeMode, activeSubMode, hintLimit, adRetryCount, maxBannerHeight, hintsUsed, bannerWidth;

    private SudokuGame game;
    private GameTimer gameTimer;
    private String levelTitle, modeKey, adPlacement, bannerSizeText, screenSizeText;

    private View contentView, overlayView;
    private RewardedAd rewardedAd;
    private MaxRewardedAd maxRewardedAd;
    private InterstitialAd interstitialAd;
    private LinearLayout adContainer;

    private SudokuDatabase database;
    private SudokuBoard board;
    private IMSingleNumber singleNumberInput;
    private TextView infoText;
    private AdView adView;
    private Handler handler;

    private final int boardSize, cellPadding, requestCodeGame, requestCodeInfo;
    private final String label;
    private long startTime, adLoadedTime, interstitialLoadTime;
    private int errorCount, bannerMode;
    private boolean bannerRetry;

    private boolean adsInitialized, adsPaused;

    // Trophy
    private ClipDrawable clipDrawable;
    /**
     * Percentages 0..100: [0] up to yesterday's unlocked day, [1] including today.
     */
    private float[] trophyProgress;
    private final int codeNone;
    private int adsAttempt;
    private GameTimeFormat timeFormat;
    private AppRateDialog appRateDialog;

    RewardedAdLoadCallback rewardedLoadCallback;
    MaxRewardedAdListener maxRewardedListener;
    ActivityResultLauncher resultLauncher;

    /**
     * hintsUsed caches SoundMgr.getMode(). Zero means not yet read, so a mode of 0 is queried
     * again on every call.
     */
    private int getSoundMode() {
        if (hintsUsed == 0) {
            hintsUsed = SoundMgr.getMode();
        }
        return hintsUsed;
    }

    private AdSize getBannerAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // calculate screen width.
        float widthPixels = metrics.widthPixels;
        float density = metrics.density;

        // The container width is 0 before layout, so fall back to the full screen width.
        float adWidth = adContainer.getWidth();
        if (adWidth == 0)
            adWidth = widthPixels;

        // Clamp adsAttempt into 0..getBannerLoadAttempt() so the retry difference below is never
        // negative.
        if (adsAttempt < 0 || adsAttempt > AdsMgr.getBannerLoadAttempt())
            adsAttempt = AdsMgr.getBannerLoadAttempt();
        if (bannerRetry) {
            // Each retry tries another width
            switch (AdsMgr.getBannerLoadAttempt() - adsAttempt) {
                case 1:
                    adWidth = widthPixels;
                    break;
                case 2:
                    adWidth = metrics.heightPixels;
                    break;
                case 3:
                    int savedWidth = SoodexApp.getSpMgr().getValue("spga_05481", 0);
                    if (savedWidth > 0) {
                        adWidth = savedWidth;
                    } else {
                        adWidth = (adWidth * (new Random().nextInt(9) + 1) / 10);
                    }
                    break;
                default:
                    // nextInt(9) + 1 is 1..9, so the width becomes 10%..90% of the current one.
                    // For example, 1080 px yields 108..972 px.
                    adWidth = (adWidth * (new Random().nextInt(9) + 1) / 10);
                    break;
            }
            SoodexApp.logDebug("ADS_BAN", "Attempt #" + String.valueOf(AdsMgr.getBannerLoadAttempt()) + " trying width: " + String.valueOf(adWidth));
        }

        // The adaptive size API takes dp. For example, 1080 px at density 2.75 is 392.7, truncated
        // to 392 dp.
        int finalWidth = (int) (adWidth / density);

        try {
            screenSizeText = String.valueOf((int) adWidth) + "x" + String.valueOf(metrics.heightPixels);
            // A banner may use at most 16% of the screen height, rounded up. For example, 2340 px
            // gives ceil(374.4) = 375 px.
            maxBannerHeight = (int) Math.ceil(metrics.heightPixels * 0.16);

            SoodexApp.logDebug("ADS_BAN", "ScreenSize: " + screenSizeText + " MaxHeight:" + String.valueOf(maxBannerHeight));
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, finalWidth);
    }

    /**
     * If the manager can't be created, the trophy group is left untouched.
     */
    private void showDailyChallengeTrophy() {
        DailyChallengeMgr dcm;
        try {
            dcm = new DailyChallengeMgr(this);
        } catch (Exception e) {
            return;
        }
        int trophyId = dcm.getTrophyDrawableId(this);

        ImageView ivTrophy;
        ivTrophy = findViewById(R.id.gameOver_DC_ivTrophyIcon);
        // Two separately mutated drawables, so clipping the progress copy never alters the full
        // icon.
        Drawable loadedTrophy = Objects.requireNonNull(
                ResourcesCompat.getDrawable(getResources(), trophyId, null)).mutate();
        ivTrophy.setImageDrawable(loadedTrophy);

        Drawable trophyDrawable = Objects.requireNonNull(
                ResourcesCompat.getDrawable(getResources(), trophyId, null)).mutate();
        clipDrawable = new ClipDrawable(trophyDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        trophyProgress = new float[2];
        // Index 0 is progress before today (unlockedDay - 1) and index 1 includes today. If this
        // throws, both stay 0 and the trophy shows fully clipped at 0%.
        try {
            trophyProgress[0] = (SoodexTools.getPercentageValue(dcm.getUnlockedDay() - 1, 100)
                    / (float) dcm.getDaysInMonth()) * 100;
            trophyProgress[1] = (SoodexTools.getPercentageValue(dcm.getUnlockedDay(), 100)
                    / (float) dcm.getDaysInMonth()) * 100;
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        ImageView ivTrophyCompleted = findViewById(R.id.gameOver_DC_ivTrophyCompleted);
        ivTrophyCompleted.setImageDrawable(clipDrawable);
        // ClipDrawable levels run 0..10000, so a percentage is scaled by 100. For example, 50%
        // becomes level 5000.
        clipDrawable.setLevel(Math.round(trophyProgress[0] * 100));
        String description = String.valueOf(Math.round(trophyProgress[0])) + "%";
        ((TextView_Soodex) findViewById(R.id.gameOver_DC_tvTrophyCompleted)).setText(description);

        View trophyView = findViewById(R.id.gameOver_groupDCTrophy);
        trophyView.setVisibility(View.VISIBLE);
    }

    private void maybeLoadInterstitial() {
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            // A cached interstitial replaces any own one, and its load time is reused so its age
            // is judged by the preload interval.
            if (FirebaseMgr.isInterstitialPreloadEnabled() && AdsMgr.getCachedInterstitial() != null) {
                interstitialLoadTime = AdsMgr.getCachedInterstitialTime();
                adShowCount = 2;
                interstitialAd = AdsMgr.getCachedInterstitial();
            }

            // Avoid load interstitial if preloaded
            if ((adShowCount == 1 && System.currentTimeMillis() - interstitialLoadTime < 120000)
                    || (adShowCount == 2 && System.currentTimeMillis() - interstitialLoadTime < FirebaseMgr.getInterstitialPreloadInterval())) {
                return;
            } else if (!AdsMgr.isInterstitialEnabled()) {
                return;
            } else if (UserStatsMgr.getPassedLevels(-1) < FirebaseMgr.getMinLevelsForInterstitial()) {
                return;
            }
            if (!adsInitialized) {
                SoodexApp.logDebug("ADS_INT", "loadInterstitialAd: Ads provider not initialized yet..");
                return;
            }

            if (!AdsMgr.isMaxMediation()) {
                loadInterstitial();
            } else {
                loadMaxInterstitial();
            }
        }
    }

    /**
     * Does nothing if no handler was ever created, rather than creating one just to cancel.
     */
    private void removeHandlerCallbacks(Runnable runnable) {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Created lazily. The no-argument Handler binds to the calling thread's looper, so the first
     * call must come from a thread that has one.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    private void onRewarded() {

        // The stored mode decides what the reward restores: 1 reopens the game after game over, 2
        // grants the map reward. Any other value just continues below.
        int mode = SoodexApp.getSpMgr().getValue(modeKey, 1);
        try {
            switch (mode) {
                case 1:
                    // Game
                    game.clearGameOver();
                    // The validation mode follows the current setup. Unknown setups are logged and
                    // fall back to 0.
                    switch (GameSetupMgr.getSetupMode()) {
                        case 1:
                            game.setValidationMode(0);
                            break;
                        case 2:
                            game.setValidationMode(3);
                            break;
                        case 3:
                            game.setValidationMode(4);
                            break;
                        default:
                            SoodexApp.logException(new Exception("onRewarded wrong validation mode: " + String.valueOf(errorCount)));
                            game.setValidationMode(0);
                            break;
                    }
                    database.updateGame(game);
                    break;
                case 2:
                    // Map
                    UserMgr.grantMapReward(3);
                    removeStatusListener();
                    break;
            }

            board.setReadOnly(false);
            database.updateGame(game);

            if (findViewById(R.id.game_rootView) != null) {
                updateStarsAndCoins();
            }

            // Pending reward keys are cleared only after the reward was fully applied.
            SoodexApp.getSpMgr().removeKey(levelTitle);
            SoodexApp.getSpMgr().removeKey(modeKey);

            UserMgr.registerReward(3);
            FirebaseMgr.logEvent("rwd_" + adPlacement.toString() + "_rewarded", null);
            SoodexApp.logDebug("ADS_REW", "Rewarded_Given!!");
        } catch (Exception e) {
            // On any failure the levelTitle key is set to true instead of being removed.
            SoodexApp.getSpMgr().setValue(levelTitle, true);
            SoodexApp.logException(e);
        }
        // The game is resumed even if granting the reward failed, and its own errors are ignored.
        try {
            resumeGame();
        } catch (Exception e) {
        }
    }

    // Sticky immersive full-screen mode
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    private void loadRewarded() {
        // Clear the previous ad so a stale one can't be shown while a new one loads.
        rewardedAd = null;

        AdRequest adRequest = new AdRequest.Builder().build();
        String appId = getString(R.string.ADMOB_REWARDED_GAME_ID);
        // After adRetryCount reaches the backfill threshold the backfill unit is used. Test ads
        // override either unit.
        if (adRetryCount >= AdsMgr.rewardedBackfillAttempts)
            appId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID);

        try {
            if (SoodexApp.useTestAds())
                appId = SoodexApp.getRewardedAdId(this);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        SoodexApp.logDebug("ADS_REW", "Rewarded_Load");
    }

    private void loadMaxRewarded() {
        maxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.APPLOVIN_REWARDED_ID), this);
        maxRewardedAd.setListener(maxRewardedListener);
        SoodexApp.logDebug("ADS_REW", "Max Rewarded_Load");
    }

    private void loadBanner() {
        SoodexApp.logDebug("ADS_BAN", "Banner_loadAttempt #" + String.valueOf(AdsMgr.getBannerLoadAttempt()));

        try {
            // If the configuration can't be read, assume 1, which is portrait in Configuration.
            bannerMode = getResources().getConfiguration().orientation;
        } catch (Exception e) {
            bannerMode = 1;
        }

        adView = new AdView(this);

        try {
            // Keeps the ad's child views from taking focus.
            adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        String appId = getString(R.string.ADMOB_BANNER_ID);
        try {
            if (SoodexApp.useTestAds())
                appId = SoodexApp.getBannerAdId(this);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        adView.setAdUnitId(appId);

        // Drop any previous banner so the container holds exactly one AdView.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // This must follow addView and precede the height check, because it reads adContainer's
        // width and sets maxBannerHeight.
        AdSize size = getBannerAdSize();

        bannerSizeText = size.toString();
        bannerWidth = size.getWidth();
        try {
            int adHeight = size.getHeightInPixels(this);

            // Reserve space only for a known height within the cap. The minimum height only grows,
            // so a smaller banner never shrinks the container.
            if (adHeight != 0 && adHeight <= maxBannerHeight) {
                if (adContainer.getMinimumHeight() < adHeight) {
                    adContainer.setMinimumHeight(adHeight);
                }

                AdsMgr.saveBannerHeight(getResources().getConfiguration().orientation, adHeight);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        adView.setAdSize(size);
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                SoodexApp.logDebug("ADS_BAN", "Banner_onAdFailedToLoad #" + String.valueOf(AdsMgr.getBannerLoadAttempt())
                        + " Error: " + loadAdError.toString().replace("\n", "").substring(0, 160) + "...(Descomentar para ver +)");
                resetBannerAd(loadAdError.getCode(), loadAdError.getMessage());
            }
        });

        SoodexApp.logDebug("ADS_BAN", "Banner_LoadRequest (" + bannerSizeText + ")");
    }

    private void loadInterstitial() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SoodexApp.logDebug("ADS_INT", "load interstitial attempt " + String.valueOf(hintLimit));

                    String ad_id = getString(R.string.ADMOB_INTERSTITIAL_END_ID);
                    Context context = GameActivity.this;

                    // With preloading, a different unit and the application context are used, so
                    // the load is not tied to this activity's context.
                    if (FirebaseMgr.isInterstitialPreloadEnabled()) {
                        ad_id = getString(R.string.ADMOB_INTERSTITIAL_ID);
                        context = getApplicationContext();
                    }

                    try {
                        if (SoodexApp.useTestAds()) {
                            ad_id = SoodexApp.getInterstitialAdId(GameActivity.this);
                        }
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }

                    AdRequest adRequest = new AdRequest.Builder().build();

                    // Stamp the load as in flight before the request. maybeLoadInterstitial then
                    // skips further loads for 120000 ms (two minutes) unless a failure resets
                    // these fields.
                    adShowCount = 1;
                    interstitialLoadTime = System.currentTimeMillis();

                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd loadedInterstitialAd) {
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            interstitialAd = null;
                            adShowCount = 0;
                            interstitialLoadTime = 0;
                            hintLimit++;
                            if (!adsPaused) {
                                // Exponential backoff, capped at 64 seconds
                                long delayMild = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, hintLimit)));
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        maybeLoadInterstitial();
                                    }
                                }, delayMild);
                            }

                            // The event name carries the error code and gains "_noin" when the
                            // device is offline.
                            FirebaseMgr.logEvent("game_ad_int_load_fail_" + adError.getCode()
                                    + (SoodexApp.isOnline() ? "" : "_noin"), null);
                            SoodexApp.logDebug("ADS_INT", "Interstitial_onAdFailedToLoad\nAttempts: " + String.valueOf(hintLimit) + "\n Msg: " + adError.toString());
                        }
                    };
                    FirebaseMgr.logEvent("game_ad_int_load" + (SoodexApp.isOnline() ? "" : "_noin"), null);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });

    }

    private void showBanner() {
        if (!AdsMgr.isMaxMediation()) {
            try {
                // Posting defers loadBanner until after pending work on the UI thread, giving
                // adContainer a chance to be laid out with a real width.
                adContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        loadBanner();
                    }
                });
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        } else {
            loadMaxBanner();
        }
    }

    private void loadRewardedVideo(boolean inmediateShow) {
        if (UserMgr.isPremium()) {
            return;
        }
        if (!adsInitialized) {
            SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
            return;
        }

        // adState 0 is idle and 1 is loading. inmediateShow forces a new load even while one is in
        // progress.
        if (adState == 0 || inmediateShow) {
            try {

                adState = 1; // Cargando video
                adLoadedTime = 0;
                if (!AdsMgr.isMaxMediation()) {
                    loadRewarded();
                } else {
                    loadMaxRewarded();
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
                return;
            }

            // Buttons stay disabled while a video loads. Failures updating views are ignored,
            // since the load has already started.
            try {
                findViewById(R.id.gameSB_ivBtnWatchAd).setEnabled(false);
                findViewById(R.id.gameSB_ivBtnWatchAd2).setEnabled(false);
                findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(false);
                ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd))
                        .setText(getString(R.string.GO_loadingVideo));

                // Disable map button
                findViewById(R.id.gameOver_Map_ivBtnWatchAd).setEnabled(false);
                ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnWatchAd))
                        .setText(getString(R.string.GO_loadingVideo));

                if (!CoinMgr.isUnlimited()) {
                    // Update buttons of the hint dialog if it is showing
                    GameHintDialog ghd = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                    if (ghd != null) {
                        ghd.setAdStatus(1);
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // When not starting a load, the watch buttons are re-enabled and show the free label.
            try {
                findViewById(R.id.gameSB_ivBtnWatchAd).setEnabled(true);
                findViewById(R.id.gameSB_ivBtnWatchAd2).setEnabled(true);
                findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(true);
                ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd))
                        .setText(getString(R.string.GO_free));

                findViewById(R.id.gameOver_Map_ivBtnWatchAd).setEnabled(true);
                ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnWatchAd))
                        .setText(getString(R.string.GO_free));

                if (!CoinMgr.isUnlimited()) {
                    // Update buttons of the hint dialog if it is showing
                    GameHintDialog ghd = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                    if (ghd != null) {
                        ghd.setAdStatus(1);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void loadRewardedFor(AdsMgr.RewardedLocation location, boolean inmediateShow) {
        if (AdsMgr.isRewardedEnabled(location)) {
            loadRewardedVideo(inmediateShow);
        }
    }

    public void showHintModeDialog() {
        // The timers stop only if the dialog was actually shown. Both the game's timer and the
        // on-screen timer are stopped.
        if (showDialog(new HintModeDialog(), "css.g_HMD", false, true)) {
            activeMode = 12;
            game.pauseTimer();
            gameTimer.stop();
        }
    }

    public void showToast(MainActivity.MsgType type, String msg) {
        // Posted to the UI thread so this can be called from any thread.
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Empty messages are dropped, as are toasts while ads are paused or the
                    // activity is finishing.
                    if (msg != null && msg.length() > 0 && !adsPaused && !isFinishing()) {
                        // The toast layout is inflated once and reused by later toasts.
                        if (contentView == null) {
                            contentView = getLayoutInflater().inflate(R.layout.toast, null);
                        }
                        if (contentView != null) {
                            TextView_Soodex tvDescription = contentView.findViewById(R.id.toast_tvDescription);
                            tvDescription.setText(msg);

                            switch (type) {
                                case ERROR:
                                    tvDescription.setTextColor(getResources().getColor(R.color.sdx_text_error, null));
                                    break;
                                case WARNING:
                                    tvDescription.setTextColor(getResources().getColor(R.color.sdx_text_finalLevel, null));
                                    break;
                                default:
                                    tvDescription.setTextColor(getResources().getColor(R.color.sdx_text_common_highlighted, null));
                                    break;
                            }

                            Toast toast = new Toast(GameActivity.this);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(contentView);
                            toast.show();
                        }
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });
    }

    @Override
    public void onDialogAction(int useThisAttr) {

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run after super so split-installed code and resources are reachable from this
        // activity.
        SplitCompat.install(this);
    }

    public void showTutorial(TutorialMgr.Tutorial tutorial) {

        TutorialDialog newFragment = new TutorialDialog();
        Bundle args = new Bundle();
        // Only the enum ordinal is passed, so reordering TutorialMgr.Tutorial changes which
        // tutorial opens.
        args.putInt("tutorialKey", tutorial.ordinal());
        newFragment.setArguments(args);
        if (showDialog(newFragment, "css.g_TD", false, true)) {
            activeMode = 12;
            game.pauseTimer();
            gameTimer.stop();
        }
    }
}
