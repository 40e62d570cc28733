package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.activity.result.ActivityResultLauncher;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.BannerView_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMNumpad;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;
import java.util.concurrent.TimeUnit;

public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {
    private InterstitialAd interstitialAd;

    private static final int COUNT_DOWN_COUNTER = 6;
    private long startTime;
    private int countdownTicks;
    private int rewardedInterstitialState;

    private Handler countdownHandler;
    private boolean adShown;

    private boolean flagW;
    private final int boardSize;
    private final int codeI;
    private final int codeG;
    private final int baseCount;
    private final int codeP;
    private final int id;

    private int activeMode;
    private SudokuGame game;
    private boolean adsPaused;
    private int[] defaultCounts;
    private final String label;

    private View overlayView;
    private final int delayMs;
    private boolean interstitialFailed;

    private RewardedAd rewardedAd;
    private RewardedInterstitialAd rewardedInterstitialAd;
    private boolean adRequested;
    private int hintLimit;
    private int adState;

    private IMControlPanel controlPanel;
    private IMSingleNumber singleNumberInput;
    private IMNumpad numpad;
    private SudokuBoard board;
    private ViewGroup rootView;
    private int elapsedSeconds;
    private final int colorError;

    private int bannerMode;
    private int bannerState;
    private boolean bannerRetry;
    private int validationStage;
    private AdView adView;
    private MaxAdView maxAdView;

    private String modeKey;
    private boolean isFinished;
    private MaxInterstitialAd maxInterstitialAd;
    private MaxRewardedAd maxRewardedAd;

    private int maxBannerHeight;
    private String bannerSizeText;

    // --------------------------------------------------------------------------------------
    // Activity Result Launchers
    // --------------------------------------------------------------------------------------
    ActivityResultLauncher<Intent> resultLauncher;
    OnUserEarnedRewardListener rewardListener;
    FullScreenContentCallback interstitialCallback2;
    Runnable countdownRunnable;
    private boolean showInterstitial() {
        // Returns false without touching any ad when the user is premium or ad-free, has too few
        // solved games, or no interstitial is due. Any other path returns true, including the ones
        // that only start a load or launch the own ad.
        if(UserMgr.isPremium() || UserMgr.isAdFree() || UserStatsMgr.getSolvedCount(-1) < FirebaseMgr.getInterstitialMinGames() || !AdsMgr.isInterstitialDue())
            return false;

        if (!AdsMgr.isMaxEnabled()) {
            // With the cached interstitial in use, the field is replaced by the managed one, which
            // may be null and then leads to the fallback branch.
            if(FirebaseMgr.useCachedInterstitial() )
                interstitialAd = AdsMgr.getInterstitial() ;
            if (interstitialAd != null) {
                // While ads are paused, a loaded interstitial is left untouched and true is still
                // returned.
                if(adsPaused == false) {
                    interstitialFailed = false;
                    interstitialAd.setFullScreenContentCallback(interstitialCallback2);
                    SoodexApp.getSoundMgr().pauseMusic(this, true);

                    // The cache is cleared once its ad has been taken for this show.
                    if(FirebaseMgr.useCachedInterstitial() )
                        AdsMgr.clearInterstitial();
                }
            } else {
                FirebaseMgr.logEvent("game_ad_int_show" + (SoodexApp.isOnline() ? "" : "_noin"), null);
                interstitialFailed = false;
                maybeLoadInterstitial();

                // The fallback hands over to the pending action only when online and either the
                // player has few solved games or hintLimit is below 6. Every other case, offline
                // included, launches the own ad.
                if(SoodexApp.isOnline() && (UserStatsMgr.getSolvedCount(-1) < FirebaseMgr.getOwnAdsMinGames() || hintLimit < 6)) {
                    handlePendingAction();
                } else {// alternate ad
                    SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
                    resultLauncher.launch(AdsMgr.getOwnAdIntent(this));
                    FirebaseMgr.logEvent("game_ad_int_own_ad", null);
                }
            }
        } else {
            if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
            } else {
                FirebaseMgr.logEvent("game_ad_intmax_show" + (SoodexApp.isOnline() ? "" : "_noin"), null);
                if(SoodexApp.isOnline() && (UserStatsMgr.getSolvedCount(-1) < FirebaseMgr.getOwnAdsMinGames() || hintLimit < 6)) {
                    handlePendingAction();

                } else {// alternate ad
                    SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
                    resultLauncher.launch(AdsMgr.getOwnAdIntent(this));
                    FirebaseMgr.logEvent("game_ad_intmax_own_ad", null);
                }
            }

        }

        return true;
    }
    private void updateOwnAdBanner(boolean flagOn){
        if(flagOn) {
            // The own banner needs strictly more solved games than the own-ads threshold; equal is
            // not enough.
            if (UserStatsMgr.getSolvedCount(-1) <= FirebaseMgr.getOwnAdsMinGames()) return;
            // startTime holds the last time the own banner was set up, so the banner and its click
            // handler are set up at most once a minute.
            if (System.currentTimeMillis() - (60 * 1000) > startTime) {
                startTime = System.currentTimeMillis();

                if (findViewById(R.id.game_bannerSoodex) != null) {
                    findViewById(R.id.game_bannerSoodex).setVisibility(View.VISIBLE);
                    findViewById(R.id.game_bannerSoodex).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int origGameId = ((BannerView_Soodex) view).getGameOrdinal();
                            GamesSoodex MG = null;
                            try {
                                // The target game comes from the clicked banner's ordinal. If it
                                // cannot be built, the click ends before any sound or navigation.
                                MG = new GamesSoodex(GameActivity.this, GamesSoodex.fromOrdinal(origGameId), SoodexApp.getOwnGame());//get a gameController with the original request game
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                return;
                            }

                            SoodexApp.getSoundMgr().playClick();
                            String tempURI = "";

                            try {
                                String lang = null;
                                try {
                                    lang = LanguageMgr.getLanguage(GameActivity.this);
                                } catch (Exception e) {
                                    SoodexApp.logException(e);
                                    // "na" stands in for the language when it cannot be read, so
                                    // the link can still be built.
                                    lang = "na";
                                }
                                tempURI = getString(R.string.MG_googlePlay_URI, MG.getData(GamesSoodex.DataField.PACKAGE)
                                        , "sdx_" + getString(R.string.MG_source)
                                        , AdsMgr.getCampaign()
                                        , getString(R.string.MG_source) + "_" + lang);

                                // open market
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(tempURI));
                                // The intent is tied to the Play Store app; if that fails, the
                                // catch below retries with any app that handles the link.
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            } catch (Exception e) {
                                // on error open the link in any app that handles it
                                try {
                                    // tempURI is still empty if building the link failed, so the
                                    // fixed store page is opened instead.
                                    if (tempURI != null && tempURI.length() > 0) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tempURI)));
                                    } else
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                                } catch (Exception e1) {
                                    SoodexApp.logError(e1, tempURI);
                                }
                            }

                            // MG is not null here, since a failed construction returned earlier.
                            FirebaseMgr.logEvent("ownAds_banner_click_g" + MG.getCode(), null);
                        }
                    });
                }
            }
            // This event is logged on every call, throttled or not.
            FirebaseMgr.logEvent("ownAds_banner", null);
        }else {
            if (overlayView != null){
                overlayView.setOnClickListener(null);
                overlayView.setVisibility(View.GONE);
            }
        }
    }
    private void handleRewardOutcome(int outcome) {
        // Only outcomes 1 and 2 are stored under modeKey; other values leave the preference as it
        // was.
        if (outcome == 1 || outcome == 2)
            SoodexApp.getPrefs().putInt(modeKey, outcome);

        // A rewarded ad is already loaded: mark it available instead of requesting a new one.
        if ((rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady()))) {
            // Repeated calls with adState already 3 do not return here and fall through to request
            // a new ad.
            if(adState != 3){
                adState = 3;
                validationStage = 0;
                SoodexApp.getSoundMgr().pauseMusic(this, true);
                // The hint dialog is told about the ready ad only when coins are disabled.
                if (!CoinMgr.isCoinsEnabled()) {
                    GameHintDialog dialogGH = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                    if (dialogGH != null) {
                        dialogGH.setAdStatus(3);
                    }
                }
                return;
            }
        }

        // Only preserve state 1; otherwise reset to 0 before requesting ads.
        if (adState != 1){
            adState = 0;
        }
        adRequested = true;
        // The game is paused and the locking overlay is shown while the rewarded video loads.
        this.pauseGame();
        findViewById(R.id.game_AdLocking).setVisibility(View.VISIBLE);
        loadRewardedVideo(false);
    }
    private void showRewardedInterstitialPanel() {
        // Mode 4 marks this panel. The board turns read-only and pause and settings are disabled
        // until it is left.
        activeMode = 4;

        findViewById(R.id.game_sudokuBoard).setVisibility(View.VISIBLE);
        board.setReadOnly(true);
        findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogRewarded).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.VISIBLE);
        ((IMControlPanel) findViewById(R.id.input_methods)).setLocked(true);

        findViewById(R.id.game_layBtnPause).setEnabled(false);
        findViewById(R.id.game_layBtnSettings).setEnabled(false);
        findViewById(R.id.gameSB_layWatchAd).setVisibility(View.GONE);

        rootView.findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.VISIBLE);
        ((TextView_Soodex) rootView.findViewById(R.id.gameDRI_tvCountdown)).setText("");
        // State 0 starts a load, state 1 shows the loading text, and any other value means an ad
        // is available. An available state with a null ad is reset to 0 and loaded again.
        switch (rewardedInterstitialState) {
            case 0:{
                loadRewardedInterstitial();
                break;
            }
            case 1:{
                ((TextView_Soodex) rootView.findViewById(R.id.gameDRI_tvCountdownDescription)).setText(getString(R.string.GO_loadingVideo));
                break;
            }
            default:{// AD available (=2)
                if(rewardedInterstitialAd != null){
                    startRewardCountdown();
                }else{
                    rewardedInterstitialState = 0;
                    loadRewardedInterstitial();
                }
                // ad viewing is handled by callbacks
            }
        }

        FirebaseMgr.logEvent("rwd_5_visible" + (SoodexApp.isOnline() ? "" : "_noin"), null);
    }
    private void showWatchAdPrompt() {
        // The prompt runs only from validation stage 1. Moving to stage 2 keeps it from showing
        // twice.
        if (validationStage != 1) return;

        validationStage = 2;

        findViewById(R.id.gameSB_layValidationWarning).setVisibility(View.GONE);
        findViewById(R.id.gameSB_tvValidationWarningArrow).setVisibility(View.GONE);

        ConstraintLayout layout = findViewById(R.id.gameSB_layWatchAd);
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.ani_top_in);
        fadeIn.setDuration(1500);
        layout.setVisibility(View.VISIBLE);
        layout.startAnimation(fadeIn);

        Runnable hide = new Runnable() {
            @Override
            public void run() {
                View view = findViewById(R.id.gameSB_layWatchAd);
                if (view != null && view.getVisibility() == View.VISIBLE) {
                    Animation fadeOut = AnimationUtils.loadAnimation(GameActivity.this, R.anim.ani_top_out);
                    fadeOut.setDuration(2500);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (GameActivity.this != null && GameActivity.this.findViewById(R.id.gameSB_layWatchAd) != null) {
                                GameActivity.this.findViewById(R.id.gameSB_layWatchAd).setVisibility(View.GONE);
                                try {
                                    if (game.getMistakes() > 0) {
                                        GameActivity.this.findViewById(R.id.gameSB_ivBtnBuyStar2).setVisibility(View.VISIBLE);
                                        if (!UserMgr.isAdFree()) {
                                            GameActivity.this.findViewById(R.id.gameSB_ivBtnWatchAd2).setVisibility(View.VISIBLE);
                                        }
                                        GameActivity.this.findViewById(R.id.game_sb_tvErrorLabel).setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {
                                    SoodexApp.logException(e);
                                }
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    view.startAnimation(fadeOut);
                }
            }
        };
        // After 6 s, a prompt that is still visible fades out over 2.5 s. Then, if there are
        // mistakes, the buy button is shown, the watch button too unless the user is ad-free, and
        // the error label is hidden.
        new Handler().postDelayed(hide, 6000);

        FirebaseMgr.logEvent("rwd_3_visible" + (SoodexApp.isOnline() ? "" : "_noin"), null);
        AdsMgr.logRewardedOffer(AdsMgr.RewardedLocation.STATUS_BAR);
    }
    private void showValidationWarning() {
        try {
            ConstraintLayout layout =
                    findViewById(R.id.gameSB_layValidationWarning);

            // The warning fades in over 1.5 s. The arrow animation starts once that fade-in has
            // finished.
            Animation fadeIn = AnimationUtils.loadAnimation(  this, R.anim.ani_top_in);
            fadeIn.setDuration(1500);

            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(fadeIn);
            // Tapping hides the warning and its arrow before opening settings.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SoodexApp.getSoundMgr().playClick();
                    GameActivity.this.findViewById(R.id.gameSB_layValidationWarning).setVisibility(View.GONE);
                    GameActivity.this.findViewById(R.id.gameSB_tvValidationWarningArrow).setVisibility(View.GONE);
                    openSettings();
                }
            });


            // ---- Arrow Animation ----
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation arrowIn = AnimationUtils.loadAnimation(
                            GameActivity.this,
                            R.anim.ani_left_right_x4
                    );
                    findViewById(R.id.gameSB_tvValidationWarningArrow)
                            .setVisibility(View.VISIBLE);
                    findViewById(R.id.gameSB_tvValidationWarningArrow)
                            .startAnimation(arrowIn);
                }
            }, fadeIn.getDuration());

            // ---- Auto Hide After 8 Seconds ----
            Runnable hideRunnable = new Runnable() {
                @Override
                public void run() {
                    View layoutView = findViewById(R.id.gameSB_layValidationWarning);
                    if (layoutView != null && layoutView.getVisibility() == View.VISIBLE) {
                        Animation fadeOut = AnimationUtils.loadAnimation(
                                GameActivity.this,
                                R.anim.ani_top_out
                        );
                        fadeOut.setDuration(1500);

                        fadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // The arrow is hidden as soon as the fade-out begins, not after it
                                // ends.
                                try {
                                    findViewById(R.id.gameSB_tvValidationWarningArrow)
                                            .setVisibility(View.GONE);
                                } catch (Exception ignored) {
                                    SoodexApp.logException(ignored);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    if (findViewById(R.id.gameSB_layValidationWarning) != null) {
                                        findViewById(R.id.gameSB_layValidationWarning)
                                                .setVisibility(View.GONE);
                                    }
                                } catch (Exception ignored) {
                                    SoodexApp.logException(ignored);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });

                        layoutView.startAnimation(fadeOut);
                    }
                }
            };

            // Hide after 8 seconds if still visible
            new Handler().postDelayed(hideRunnable, 8000);
        } catch (Resources.NotFoundException e) {
            SoodexApp.logException(e);
        }
    }
    private void startRewardCountdown() {// reward me countdown

        // A countdown tick count of 0 means no countdown is running. Calling this again while one
        // runs does not restart it.
        if (countdownTicks == 0) {
            ((TextView_Soodex) rootView.findViewById(R.id.gameDRI_tvCountdownDescription)).setText(getString(R.string.GDRI_countdownDescription));
            // The countdown starts at 6 ticks; the handler is created on first use and then
            // reused.
            countdownTicks = COUNT_DOWN_COUNTER;
            if (countdownHandler == null)
                countdownHandler = new Handler();

            countdownHandler.post(countdownRunnable);
        }
    }
    private void resetBannerAd(int adSize, String error) {
        // Clear AdMob
        if (adView != null) adView = null;

        // Clear MaxAdView
        if (maxAdView != null) {
            // The MaxAdView is destroyed before its reference is dropped; the AdMob view reference
            // is only cleared.
            maxAdView.destroy();
            maxAdView = null;
        }

        // Count the failed attempt
        AdsMgr.increaseBannerFailCount();

        // A size of 1 together with banner mode 2 sets bannerRetry; a successful load clears it.
        if (adSize == 1 && bannerMode == 2) bannerRetry = true;

        // Exponential backoff
        if (!adsPaused) {
            // Retry delay is 2^min(6, fail count) seconds, counted after this failure is added.
            // The first failure waits 2 s, the third 8 s, and the sixth or any later one is capped
            // at 64 s. No retry is scheduled while ads are paused.
            long backoffMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, AdsMgr.getBannerFailCount())));
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBanner();
                }
            }, backoffMs);
        }
        // Offline, or from the seventh failure without a successful load, the own banner is shown
        // instead.
        if(!SoodexApp.isOnline() || AdsMgr.getBannerFailCount()>6) updateOwnAdBanner(true);// after many failures or when offline, show own ad banner

    }

    private void updateInputLimits() {
        try {
            if (CoinMgr.isCoinsEnabled()) {
                if (GameSetupMgr.getGameMode() == 2) {
                    // Only in coin mode with game mode 2. The limit is the level factor times the
                    // multiplier, cut to an int: 2.5 × 3 = 7.5 becomes 7.
                    int remaining = (int) (LevelMgr.getLevelFactor(game.getLevel()) * game.getMultiplier());

                    numpad.setRemaining(remaining);
                    singleNumberInput.setRemaining(remaining);

                }

            }
        } catch (Exception exception) {
            // On any failure the input limits stay as they were.
            SoodexApp.logException(exception);
        }
    }

    private void onBannerLoaded() {
        int heightPx = 0;
        // The fail count is reset before the height check. An oversized banner therefore counts as
        // one failure, and its retry waits 2 s.
        AdsMgr.resetBannerFailCount();
        bannerRetry = false;
        String info = "N/A";

        try {

            updateOwnAdBanner(false);

            // Gather banner info
            info = "MaxHeight:" + String.valueOf(maxBannerHeight) + "px\nRequested: " + bannerSizeText;

            int h;
            // A missing AdMob size counts as 0 px high.
            if (adView != null && adView.getAdSize() != null) {
                info += "\nReceived : " + adView.getAdSize();
                info += "(" + String.valueOf(adView.getAdSize().getWidthInPixels(this));
                h = adView.getAdSize().getHeightInPixels(this);
            } else {
                info += "\nReceived : " + "GetAdSize->null";
                h = 0;
            }
            info += "x" + String.valueOf(h) + "px)";
            heightPx = h;
        } catch (Exception e) {
            SoodexApp.logError(e, info);

        } finally {
            SoodexApp.logDebug("ADS_BAN", "Banner_Loaded! " + info);
        }

        // Validate banner height
        if (maxBannerHeight != 0 && maxBannerHeight * 2 < heightPx) {
            if (adView != null) adView.removeAllViews();
            if (maxAdView != null) maxAdView.removeAllViews();

            AdsMgr.increaseBannerFailCount();

            if (!adsPaused) {
                long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, AdsMgr.getBannerFailCount())));
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showBanner();
                    }
                }, delay);

                if(AdsMgr.getBannerFailCount()>6) updateOwnAdBanner(true);
            }

            SoodexApp.logError(new Throwable("Banner Height out of bounds"), info);
            return;
        }

        // Success
        UserMgr.setBannerStatus(1);
        SoodexApp.getPrefs().putInt("spga_05481", bannerState);
    }


}
