package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.games.PlayGames;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMNumpad;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;
import java.util.concurrent.TimeUnit;

/**
 * Game screen that hosts the board, input methods and ad flows, and answers the rating, reward and
 * tutorial callbacks.
 */
public class GameActivity extends FragmentActivity implements
        AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks{

    // Instance
    // Logging
    private final String label = "spga_05481";

    // Top Bar
    private int errorCount = 1;
    private GameTimeFormat timeFormat = new GameTimeFormat();
    private int hintsUsed = 0;
    private boolean warningShown = false;

    // Board / input method things
    private SudokuBoard board;
    private IMControlPanel controlPanel;
    private IMSingleNumber singleNumberInput; // Used in game activity for the single number input method
    private final int maxHints = 600;
    private int[] defaultCounts = new int[]{1, 1, 1};
    private final int boardSize = 0;
    private final int cellPadding = 1;
    private final int optionTwo = 2;
    private final int delayMs = 500;
    private final int optionZero = 0;
    private final int baseCount = 1;
    private final int colorError = 2;
    private final int optionLimit = 12;
    private final int colorNormal = 3;
    private final int colorNote = 4;
    private int activeMode = 0;
    private final int levelZero = 0;
    private final int levelOne = 1;
    private final int colorTextLight = 2;
    private final int codeNone = 0;
    private final int codeOne = 1;
    private final int animDuration = 2;
    private int pendingAction2 = 0;
    private Cell selectedCell;
    private int hintLimit = 0;
    private int interstitialCount;

    // Game data values
    private SudokuDatabase database;
    private SudokuGame game;
    private long startTime = 0;
    private SPMgr prefs;
    private boolean isAdLoaded = false;
    private int adRetryCount;
    private AppRateDialog appRateDialog = new AppRateDialog();

    // AdMob Rewarded Ads
    private RewardedAd rewardedAd;
    private MaxRewardedAd maxRewardedAd;
    private int rewardState = 0;
    private String adPlacement = "0";
    private boolean rewardPending = false;
    /**
     * Preference key for a reward earned while the reward is pending.
     */
    private String levelTitle = "SP_GPenRew";
    private boolean isAdShowing = false;
    private boolean isAdRequested = false;

    private boolean hintBusy = false;
    private int bannerState = 0;
    private long adLoadedTime = 0;
    private boolean adsInitialized = false;
    private int adState = 0;

    // UI things
    private View overlayView;
    private boolean isFinished = false;
    private View contentView;
    private ViewGroup rootView;
    private TextView infoTextView;
    private Handler mainHandler;
    private boolean autoCompleteEnabled = false;
    private IMNumpad numpad; //View input number pad

    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playClick();
            // When the rating dialog is due, it is shown instead and the activity is not finished
            // here.
            if (!AppRateDialog.shouldShow(GameActivity.this)) {
                // The flag is marked and the status set to destroyed before finish().
                markSp26Flag();
                SoodexApp.setGameActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
            } else {
                showDialog(new AppRateDialog(), "css.g_ARD", true, true);
            }
        }
    };

    // Rewarded ad opt-in click: the view's tag holds the rewarded location index
    View.OnClickListener onNoteClick = new View.OnClickListener() {
        @Override
        public void onClick(View noteView) {
            try {
                // The view is disabled while the click is handled and re-enabled in finally, even
                // when parsing or lookup throws.
                noteView.setEnabled(false);
                adPlacement = noteView.getTag().toString();
                // Only placements above zero play the click sound.
                if (Integer.parseInt(adPlacement) > 0) {
                    SoodexApp.getSoundMgr().playClick();
                }
                // The tag must be a numeric string that is a valid RewardedLocation ordinal.
                // Otherwise the parse or array index throws, and the catch below logs it.
                AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.values()[Integer.parseInt(adPlacement)]);

                // Log opt-in
                if (rewardedAd != null) {
                    FirebaseMgr.logEvent("rwd_" + adPlacement + "_optin_ok", null);
                } else {
                    if (SoodexApp.isOnline()) {
                        FirebaseMgr.logEvent("rwd_" + adPlacement + "_optin_noad", null);
                    } else {
                        FirebaseMgr.logEvent("rwd_" + adPlacement + "_optin_noin", null);
                        showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
                    }
                }
                // Runs on every branch, including when no ad is loaded.
                handleRewardOutcome(1);
            } catch (Exception e) {
                SoodexApp.logException(e);
            } finally {
                noteView.setEnabled(true);
            }
        }
    };

    // This listener class, when user click the buy star button in case of loss
    View.OnClickListener buyStarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Check if Pro
            if (UserMgr.isPro() || UserMgr.isPremium()) {
                SoodexApp.getSoundMgr().playClick();
                if (view.getTag() != null) {
                    // The tag must hold an Integer. A price of zero or less does nothing.
                    int price = (int) view.getTag();
                    if (price > 0) {
                        // Coins are spent before the reward. If spendCoins returns false, only the
                        // not-enough-coins toast is shown.
                        if (UserMgr.spendCoins(price)) {
                            // Stores 1 under modeKey before onRewarded runs.
                            SoodexApp.getPrefs().putInt(modeKey, 1);

                            // Final task
                            onRewarded();
                            updateStarsAndCoins();
                        } else {
                            showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_notEnoughCoins));
                        }
                    }
                } else {
                    SoodexApp.logException(new NullPointerException("Buy star Tag price null!"));
                }
            } else {
                YesNoDialog dialog = new YesNoDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("dialogType", 5);
                bundle.putString("dialogTitle", getString(R.string.PRO_featureNotAvailableTitle));
                bundle.putString("dialogText", getString(R.string.PRO_featureNotAvailableDescription));
                bundle.putInt("dialogBtns", 1);
                dialog.setArguments(bundle);

                dialog.setCallback(new YesNoDialog.YesNoDialog_Callbacks() {
                    @Override
                    public void onDialogResult(int dialogResult) {
                        rewardState = 1;
                        // The watch-ad prompt is shown only when neither the game-over layout nor
                        // the rewarded dialog is visible, so the two never stack.
                        if (findViewById(R.id.gameOver_layMain).getVisibility() != View.VISIBLE && findViewById(R.id.game_dialogRewarded).getVisibility() != View.VISIBLE) {
                            showWatchAdPrompt();
                        }
                    }
                });

                showDialog(dialog, "css.g_YND", false, true);
            }
            // The watch-ad bar is hidden on every path, including the non-Pro dialog.
            findViewById(R.id.gameSB_layWatchAd).setVisibility(View.GONE);
        }
    };

    // SudokuGame Listener
    private SudokuGame.SudokuGame_Listener gameListener = new SudokuGame.SudokuGame_Listener() {
        // Cell updated
        @Override
        public void onCellUpdated(Cell cell, boolean isUpdatedByUserInput, boolean isPuzzleSolved) {
            if (isUpdatedByUserInput) {
                if (errorCount == 1) {
                    SoodexApp.getSoundMgr().playInputSound();
                }
                // Auto-complete is skipped during the tutorial.
                if (autoCompleteEnabled && !GameSetupMgr.isTutorialActive()) {
                    try {
                        if (findViewById(R.id.game_layBtnAutoComplete).isEnabled()) {
                            // Posted rather than run inline, so the button hides after this
                            // callback returns. autoCompleteRunnable only hides the button.
                            new Handler().post(autoCompleteRunnable);
                        }
                    } catch (Exception ex) {
                        SoodexApp.logException(ex);
                    }
                }
            } else {
                SoodexApp.getSoundMgr().playRevertSound();
                updateStarsAndCoins();
            }

            // Save game
            try {
                // Every cell change is saved, both user input and reverts. A false result shows a
                // toast. An exception is only logged.
                if (!database.update2(game)) {
                    showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                }
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            }
        }

        // Hint Used
        @Override
        public void onHintUsed(final int newHintsUsed) {
            updateStarsAndCoins();
            updateInputLimits();
        }

        // Level Hint in Flag Set
        @Override
        public void onFlagSet(int level, boolean[] levelHintActive) {
            // Set to Board
            board.setLevelHints(levelHintActive);
            updateStarsAndCoins();
        }

        // Puzzle solved
        @Override
        public void onPuzzleSolved(boolean leaveGame) {
            // Game over is reported at once when leaving, for premium users, or when rewarded
            // interstitials are off. Otherwise the rewarded interstitial panel comes first.
            if (leaveGame || UserMgr.isPremium() || !FirebaseMgr.isRewardedInterstitialEnabled()) {
                reportGameOver();
            } else {
                showRewardedInterstitialPanel();
            }

            // Submit score
            String leaderboardID = LevelMgr.getLeaderboardId(GameActivity.this, game.getLevel());
            if (leaderboardID != null) {
                if (SoodexApp.isPlayGamesSignedIn()) {
                    PlayGames.getLeaderboardsClient(GameActivity.this).submitScore(leaderboardID, game.getScore());
                }
            }
        }

        // onHintCell - Cell to Hint
        @Override
        public void onHintCell(final Cell heintCell, final int valToInsert2) {
            selectedCell = heintCell;
            // Input method 0 selects the cell on the board. Any other index assumes input method 1
            // is an IMSingleNumber and selects the hinted value there.
            if (controlPanel.getActiveMethodIndex() == 0) {
                board.setSelectedCell(heintCell);
            } else {
                ((IMSingleNumber) controlPanel.getInputMethod(1)).selectNumber(valToInsert2);
            }

            // Hide the board lock view once the hinted cell is done
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (game.isCellSolved(selectedCell.getRow(), selectedCell.getColumn())) {
                            findViewById(R.id.game_view_lock_board_and_input_method).setVisibility(View.GONE);
                        }
                    } catch (Exception ex) {
                        SoodexApp.logException(ex);
                    }
                }
            }, 300L);
        }

        // onNearCompletion
        @Override
        public void onNearCompletion() {
            // The interstitial is prepared only when the rating dialog is not due.
            if (!AppRateDialog.shouldShow(GameActivity.this)) {
                maybeLoadInterstitial();
            }
        }

        @Override
        public void onCompleted() {
            showAutoCompleteButton();
        }

        // onMistakesChanged
        @Override
        public void onMistakesChanged(int newMistakeCount) {
            // On the first mistake, the prompt is shown directly for Premium or Pro users, or when
            // adState is 2, or when no status-bar rewarded ad is available. A status-bar rewarded
            // ad is requested in every case.
            if (newMistakeCount == 1) {
                rewardState = 1;

                // Handle Pro/Ad/Loading states
                if (UserMgr.isPremium() || UserMgr.isPro() || adState == 2 || !AdsMgr.isRewardedAvailable(AdsMgr.RewardedLocation.STATUS_BAR)) {
                    showWatchAdPrompt();
                }
                loadRewardedFor(AdsMgr.RewardedLocation.STATUS_BAR, false);
            }
            // On the second mistake, non-premium users get a prefetch for game over. The prefetch
            // uses the rewarded interstitial when enabled, otherwise a game-over rewarded ad.
            if (!UserMgr.isPremium() && (newMistakeCount == 2)) {
                // Pre-fetch for game over
                if (FirebaseMgr.isRewardedInterstitialEnabled()) {
                    loadRewardedInterstitial();
                } else {
                    loadRewardedFor(AdsMgr.RewardedLocation.GAME_OVER, false);
                }
            }
        }
    };

    //===========================================================================================================================================================
    // App MAX/SDK Callback Interfaces
    //===========================================================================================================================================================

    private MainActivity.InitAdsSDK_Callbacks adsInitCallback = new MainActivity.InitAdsSDK_Callbacks() {
        @Override
        public void onSuccess() {
            adRetryCount = 0;
            adsInitialized = true;
        }

        @Override
        public void onFailure() {
            // The pre-increment allows at most four retries 500 ms apart; the fifth failure stops
            // the loop. onSuccess sets the count back to zero.
            if (++adRetryCount < 5) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.initAdsSdk(GameActivity.this, adsInitCallback);
                    }
                }, 500L);
            }
        }
    };

    // Hides the auto-complete button with a slide-out animation
    private final Runnable autoCompleteRunnable = new Runnable() {
        @Override
        public void run() {
            View layAutoComplete = findViewById(R.id.game_layBtnAutoComplete);
            // Hides the button only when it is currently visible.
            if (null != layAutoComplete && layAutoComplete.getVisibility() == View.VISIBLE) {
                Animation hideAnim = AnimationUtils.loadAnimation(GameActivity.this, R.anim.ani_right_out);
                hideAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The view is looked up again at animation end, since it may be gone by
                        // then.
                        if (findViewById(R.id.game_layBtnAutoComplete) != null) {
                            findViewById(R.id.game_layBtnAutoComplete).setVisibility(View.GONE);
                        }
                    }
                });
                // 800 ms overrides the duration from the animation resource.
                hideAnim.setDuration(800L);

                layAutoComplete.startAnimation(hideAnim);
            }
        }
    };

    RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // AdMob and MAX load failures share onRewardedAdFailed, passing only code and message.
            onRewardedAdFailed(loadAdError.getCode(), loadAdError.getMessage());
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAdLoaded) {

        }
    };

    FullScreenContentCallback interstitialCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dismissal clears the ad, restores sound and reloads, so the next opt-in can find an
            // ad.
            adState = 0;
            rewardedAd = null;
            SoodexApp.getSoundMgr().setMuted(GameActivity.this, false);
            // Reload the rewarded ad
            loadRewardedVideo(true);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            rewardedAd = null;
            adState = 0;

            SoodexApp.getSoundMgr().setMuted(GameActivity.this, false);
            // rewardState is set back to 1 only when the game state is 1.
            if (game.getState() == 1) {
                rewardState = 1;
            }

            // Whole seconds since adLoadedTime; integer division truncates, so 2500 ms logs as 2.
            long durationInSeconds = (System.currentTimeMillis() - adLoadedTime) / 1000;
            loadRewardedVideo(true);

            SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:" + durationInSeconds + "secs" + "\nMSG:" + adError.toString()));
        }

        @Override
        public void onAdShowedFullScreenContent() {
            pauseGame();
            // adState 3 marks the rewarded ad as on screen; pendingAction tests for exactly this
            // value.
            adState = 3;
            rewardPending = false;
            // The shown ad object is dropped here. A later show needs a freshly loaded ad.
            rewardedAd = null;

            FirebaseMgr.logEvent("rwd_" + adPlacement.toString() + "_impression", null);

            // Any earlier pendingAction is removed before posting, so only one grace check is
            // queued per shown ad.
            removeHandlerCallbacks(pendingAction);
            // rewardGraceSeconds is converted to milliseconds for the handler delay.
            getHandler().postDelayed(pendingAction, AdsMgr.rewardGraceSeconds * 1000);
        }
    };

    OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            adState = 0;
            AdsMgr.resetAdTimer();
            // While rewardPending is set, the reward is not granted now. Instead, a flag is stored
            // under the preference key held in levelTitle. onRewarded runs only when rewardPending
            // is false.
            if (rewardPending) {
                SoodexApp.getPrefs().putBoolean(levelTitle, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                onRewarded();
            }
        }
    };

    // Listener to manage rewarded Ad results and failures
    MaxRewardedAdListener maxRewardedListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            onRewardedAdFailed(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            adState = 0;
            MaxRewardedAd rewardedAdM = maxRewardedAd;
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            adState = 0;
            AdsMgr.resetAdTimer();
            // Same rule as the AdMob listener: a pending reward is stored as a preference flag
            // instead of calling onRewarded.
            if (rewardPending) {
                SoodexApp.getPrefs().putBoolean(levelTitle, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                onRewarded();
            }
        }
    };

    /**
     * Runs after the reward grace delay. If the rewarded ad is still on screen (adState 3), the
     * reward is stored as a preference flag under levelTitle.
     */
    Runnable pendingAction = new Runnable() {
        @Override
        public void run() {
            // Still showing the rewarded ad: store the reward as pending
            if (adState == 3) {
                SoodexApp.getPrefs().putBoolean(levelTitle, true);
            }
        }
    };

    // Drops the expired rewarded ad and reloads it
    Runnable adReloadRunnable = new Runnable() {
        @Override
        public void run() {
            rewardedAd = null;
            // While ads are paused, the expired ad is still dropped but not reloaded.
            if (!adsPaused) {
                loadRewardedVideo(true);
                SoodexApp.logDebug("ADS_REW", "Rewarded TTL limit reached, reloading");
            }
        }
    };

    private boolean interstitialFailed = false;
    /**
     * Starts true, so the backoff retries and the rewarded TTL reload do nothing until this flag
     * is cleared.
     */
    private boolean adsPaused = true;
    private int adShowCount = 0;

    private long interstitialLoadTime = 0;

    // An interstitial Ad that has been loaded previously
    private InterstitialAd interstitialAd;
    private MaxInterstitialAd maxInterstitialAd;

    FullScreenContentCallback interstitialCallback2 = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            adShowCount = 0;
            interstitialAd = null;
            SoodexApp.getSoundMgr().setMuted(GameActivity.this, false);
            SoodexApp.logDebug("ADS_INT", "Interstitial_Dismissed.");
            AdsMgr.resetAdTimer();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;
            adShowCount = 0;
            interstitialFailed = true;
            SoodexApp.getSoundMgr().setMuted(GameActivity.this, false);
            FirebaseMgr.logEvent("game_ad_int_show_failed" + (SoodexApp.isOnline() ? "" : "_noin"), null);
            SoodexApp.logDebug("ADS_INT", "Interstitial_Failed_to_show.");
            SoodexApp.logException(new Exception(adError.getMessage()));

            // The pending action still runs when the interstitial fails to show, so whatever
            // waited on the ad continues.
            handlePendingAction();
            maybeLoadInterstitial();    // Reload
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // The interstitial object is cleared as soon as it is shown; it cannot be shown twice.
            interstitialAd = null;
            adShowCount = 0;
            // Unlike dismissal, a shown interstitial does not restore sound here.
            UserMgr.setAdCounter(2);
            UserMgr.markInterstitialShown();
            SoodexApp.logDebug("ADS_INT", "Interstitial_shown");
            AdsMgr.resetAdTimer();
            FirebaseMgr.logEvent("game_ad_int_show_ok", null);
        }
    };

    MaxAdListener interstitialListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(String s, MaxError maxError) {
            maxInterstitialAd = null;
            adShowCount = 0;
            interstitialLoadTime = 0;
            interstitialCount++;

            SoodexApp.logDebug("ADS_INT", "Max Interstitial failed: " + maxError.getMessage());
            adShowCount = 0;
            interstitialLoadTime = System.currentTimeMillis();
            // While adsPaused is set, no retry is scheduled; the failure is only counted and
            // logged.
            if (!adsPaused) {
                // Exponential backoff before retrying
                final long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, interstitialCount)));
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        maybeLoadInterstitial();
                    }
                }, delay);
            }
            FirebaseMgr.logEvent("game_ad_intmax_load_fail_" + maxError.getCode() + (SoodexApp.isOnline() ? "" : "_noin"), null);
            SoodexApp.logDebug("ADS_INT", "MaxInterstitial_onAdFailedToLoad" + "\nAttempts: " + String.valueOf(interstitialCount) + "\n Msg: " + maxError.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            SoodexApp.logDebug("ADS_INT", "Max Interstitial_shown");
            FirebaseMgr.logEvent("game_ad_intmax_show_ok", null);
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            maxInterstitialAd = null;
            adShowCount = 0;
            interstitialLoadTime = 0;

            SoodexApp.getSoundMgr().setMuted(GameActivity.this, false);
            // The pending action runs only after the MAX interstitial is hidden.
            handlePendingAction();

            UserMgr.markInterstitialShown();
            AdsMgr.resetAdTimer();

            SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdHidden");
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            maxInterstitialAd = null;
            adShowCount = 0;
            interstitialLoadTime = 0;

            SoodexApp.getSoundMgr().setMuted(GameActivity.this, false);
            FirebaseMgr.logEvent("game_ad_intmax_show_fail" + (SoodexApp.isOnline() ? "" : "_noin"), null);
            maybeLoadInterstitial(); // Reload

            SoodexApp.logDebug("ADS_INT", "MaxInterstitial_Failed_to_show.");
            SoodexApp.logException(new Exception(maxError.getMessage()));

            // A display failure restores sound, reloads, then runs the pending action.
            handlePendingAction();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdClicked");
        }
    };

    // ===========================================================================================================================================================
    // Rewarded interstitial Task
    // ===========================================================================================================================================================

    private int rewardedInterstitialState = 0;
    private RewardedInterstitialAd rewardedInterstitialAd;
    private int countdownTicks = 0;
    private Handler countdownHandler;

    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks are clamped at zero. Starting from 3, the panel shows 2, 1, 0, with 800 ms
            // between updates.
            countdownTicks--;
            if (countdownTicks < 0) countdownTicks = 0;

            // rootView must be set before the countdown is posted.
            View panel = rootView.findViewById(R.id.game_dialogRewardedInterstitial);

            // The loop continues only while the panel is visible; hiding the panel stops it.
            if (panel != null && panel.getVisibility() == View.VISIBLE) {
                ((TextView_Soodex) panel.findViewById(R.id.gameDRI_tvCountdown)).setText(String.valueOf(countdownTicks));

                if (countdownTicks > 0) {
                    if (countdownHandler == null) countdownHandler = new Handler();
                    countdownHandler.postDelayed(countdownRunnable, 800L);
                } else if (rewardedInterstitialAd != null) {
                    // Timer reached zero
                    rewardedInterstitialState = 3;
                    RewardedInterstitialAd ad = rewardedInterstitialAd;
                    GameActivity activity = GameActivity.this;
                    activeMode = 3;
                    FirebaseMgr.logEvent("rwd_5_optin_ok", null);
                } else {
                    String logKey = "rwd_5_optin" + ((!SoodexApp.isOnline()) ? "_noin" : "_noad");
                    FirebaseMgr.logEvent(logKey, null);
                    SoodexApp.logExceptionMessage(new Exception(), "Rewarded Interstitial Null, reloading");
                    rewardedInterstitialState = 0;
                    loadRewardedInterstitial();
                }
            } else {
                countdownHandler.removeCallbacks(this);
            }
        }
    };

    //===========================================================================================================================================================
    // Banner Ad
    //===========================================================================================================================================================

    private int maxBannerHeight = 0;
    private String bannerSizeText = "N/A";

    private int bannerMode = 1;
    private int bannerPosition = -1;

    private boolean bannerRetry = false;
    private int adsAttempt = 0;
    private String lastBannerError = "N/A";

    MaxAdViewAdListener bannerListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {

        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            SoodexApp.logDebug("ADS_BAN", "MaxBanner_onAdFailedToLoad #" + AdsMgr.getBannerAttempts() + " Error: " + error.toString() + " +Info: " + ((MaxErrorImpl) error).getAdLoadFailureInfo());
            resetBannerAd(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {

        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
            SoodexApp.logDebug("ADS_BAN", "MaxBanner_onAdFailedToLoad #" + AdsMgr.getBannerAttempts() + " Error: " + error.toString() + " +Info: " + ((MaxErrorImpl) error).getAdLoadFailureInfo());
            SoodexApp.logException(new Exception(error.getMessage()));
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            SoodexApp.logDebug("ADS_BAN","MaxBanner_onAdClicked");
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {

        }

        @Override
        public void onAdCollapsed(MaxAd maxAd) {
            SoodexApp.logDebug("ADS_BAN","MaxBanner_onAdCollapsed");
        }

        @Override
        public void onAdExpanded(MaxAd maxAd) {
            SoodexApp.logDebug("ADS_BAN","MaxBanner_onAdExpanded");
        }
    };

    // ================ LIFECYCLE CATCH ==================================================================================

    ActivityResultLauncher<Intent> resultLauncher;

    {
        // The launcher is registered in an instance initializer, so registration happens while the
        // activity is being constructed. AndroidX requires registerForActivityResult before the
        // activity reaches STARTED. Every result, whatever its code, resets the ad timer and runs
        // the pending action.
        resultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                AdsMgr.resetAdTimer();
                                handlePendingAction();
                            }
                        }
                );
    }

    /**
     * Preference key set to 1 when a star is bought with coins.
     */
    private String modeKey = "SP_GTypRew";

}
