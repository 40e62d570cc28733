/*
 * Runs one Sudoku game screen and the ads around it. onCreate loads a SudokuGame from
 * SudokuDatabase, regenerating a missing level and retrying once, and initViews builds the board,
 * status bar and input panel. SudokuGame_Listener callbacks then drive sounds, stars, coins,
 * hints, auto-complete and the game-over screen, and the game is saved back on every cell change
 * and in onPause. Banner, interstitial, rewarded and rewarded interstitial ads come from AdMob or
 * AppLovin MAX, chosen by AdsMgr.isMaxMediation(), and share fields such as adState, adsPaused,
 * adRequested and rewardPending. A reward that arrives after onSaveInstanceState is kept as a
 * preference flag and granted in onResume. activeMode records which overlay is up, for example 0
 * playing, 1 pause, 2 rewarded dialog, 4 rewarded interstitial panel and 12 modal dialog, so
 * onResume and onSaveInstanceState can restore it.
 */
package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.games.PlayGames;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.valtetor.library.ContactMgr;
import com.valtetor.library.GamesSoodex;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.ArcProgress_Soodex;
import com.valtetor.library.views.BannerView_Soodex;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanelStatePersister;
import com.valtetor.sudoku.gui.inputmethod.IMNumpad;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.gui.tools.Timer;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.QuickGameMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.SoundMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku.utils.DailyChallengeLevelGenerator;
import com.valtetor.sudoku.utils.EventLevelGenerator;
import com.valtetor.sudoku2.R;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * The activity is its own AppRateDialog callback (onDialogAction does nothing), its own
 * TutorialDialog callback (onTutorialClosed resumes play), and the reward listener passed to
 * rewardedInterstitialAd.show, so rewarded interstitial rewards arrive in onUserEarnedReward.
 */
public class GameActivity extends FragmentActivity implements
	AppRateDialog.AppRaterDialogCallbacks,
	OnUserEarnedRewardListener,
	TutorialDialog.TutorialDialog_Callbacks
{
	/** Ticks once per second and refreshes the time display. */
	private final class GameTimer extends Timer {
		/**
		 * The period is 1000 ms, so the time display is refreshed about once a second while the
		 * timer runs.
		 */
		GameTimer() {
			super(1000L);
		}

		/**
		 * Each tick reads the game's own elapsed time rather than counting ticks, so stopping and
		 * restarting this timer never drifts the shown time.
		 */
		@Override
		protected boolean onTick(int count, long time) {
			GameActivity.this.updateTimeViews();
			return false;
		}
	}

	/**
	 * Opened in onCreate and pointed at table tbl3 for a daily challenge or tbl4 for an event
	 * before the game is loaded; every later update(game) goes to that table, and onDestroy closes
	 * it.
	 */
	private SudokuDatabase database;
	private ViewGroup rootLayout;
	private SudokuBoard board;
	private TextView timerSecondsText;
	private TextView timerMinutesText;
	/**
	 * AdMob interstitial; with the unified interstitial setting it is taken from the AdsMgr cache.
	 * It is cleared as soon as it shows, fails or is dismissed, so a held reference means an
	 * unused ad.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Assigned in setupControlPanel; input method 0 is cast to IMNumpad and input method 1 to
	 * IMSingleNumber, so the panel must keep that order.
	 */
	private IMControlPanel controlPanel;
	private IMControlPanelStatePersister controlPanelStatePersister;
	private IMSingleNumber singleNumberInput; // Used in game activity for the single number input method
	private IMNumpad numpad; //View input number pad
	private GameTimer gameTimer;
	/**
	 * Created by loadMaxInterstitial; showInterstitial uses it only when isReady() reports true,
	 * and the listener clears it after it is hidden or fails.
	 */
	private MaxInterstitialAd maxInterstitialAd;
	private int maxInterstitialRetryAttempt;
	private boolean timerVisible;
	private RewardedInterstitialAd rewardedInterstitialAd;
	private Handler adHandler;
	private SPMgr sharedPrefsMgr;
	private KonfettiMgr konfettiMgr;
	private LinearLayout adContainer;
	private AdView adMobBannerView;
	private MaxAdView maxBannerView;
	private View overlayView;
	private int bannerRetryAttempt;
	private Handler handler;
	/**
	 * Written by onNextEmptyCell and read by autoCompleteRunnable, which passes its row and column
	 * back to autoSolveCell on each step.
	 */
	private Cell selectedCell;
	private ClipDrawable progressDrawable;
	private float[] animationValues;
	GameHintDialog.GameHintDialog_Callbacks hintDialogCallbacks;
	GameHintDialog hintDialog;
	/** The rewarded ad, null while none is available */
	private RewardedAd rewardedAd;
	/**
	 * Obtained in loadMaxRewarded; handleRewardOutcome shows it only while isReady() is true.
	 */
	private MaxRewardedAd maxRewardedAd;
	/**
	 * The toast layout, inflated once by showToast and reused for every later toast.
	 */
	private View contentView;
	private int gameIndex;
	/**
	 * The running game; loaded or restored in onCreate and read by almost every method here, so
	 * most methods assume onCreate got past loading.
	 */
	private SudokuGame game;
	private int[] hintCosts;
	private int adProvider;
	private boolean gameStarted;
	private boolean gameFinished;
	private boolean inputLocked;
	private GameTimeFormat gameTimeFormat;
	private int difficulty;
	private int gameMode;
	private String difficultyName;
	private boolean dailyChallenge;
	private String dateString;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private boolean highlightEnabled;
	private MainActivity.InitAdsSDK_Callbacks initAdsCallbacks;
	View.OnClickListener onNumberClickListener;
	View.OnClickListener onToolClickListener;
	View.OnClickListener onMenuClickListener;
	private boolean progressRunning;
	private boolean hintDialogShown;
	private int rewardedRetryAttempt;
	private boolean rewardEarned;
	private long rewardedLoadTime;
	private int rewardedState;
	RewardedAdLoadCallback rewardedAdLoadCallback;
	FullScreenContentCallback rewardedFullScreenCallback;
	OnUserEarnedRewardListener userEarnedRewardListener;
	MaxRewardedAdListener maxRewardedAdListener;
	Runnable loadRewardedRunnable;
	Runnable loadMaxRewardedRunnable;
	private int interstitialRetryAttempt;
	private boolean interstitialShowing;
	private int interstitialState;
	private long lastInterstitialTime;
	FullScreenContentCallback interstitialFullScreenCallback;
	MaxAdListener maxInterstitialListener;
	private int rewardedInterstitialRetryAttempt;
	Runnable loadInterstitialRunnable;
	private int pendingRewardType;
	private String pendingRewardSource;
	private int pendingRewardAmount;
	private int gamesPlayedCount;
	private boolean bannerLoaded;
	MaxAdViewAdListener maxBannerListener;
	private long lastBannerRefresh;
	ActivityResultLauncher activityResultLauncher;

    // Instance
    // Logging
    private final String label = "spga_05481";

    // Top Bar
    private int validationMode = 1;
    /**
     * Formats game.getElapsedTime() into the minutes and seconds texts in updateTimeViews.
     */
    private GameTimeFormat timeFormat = new GameTimeFormat();
    /**
     * Saved as "musicTrack" in onSaveInstanceState and read back in onCreate, so a restored
     * activity keeps the same track.
     */
    private int soundMode = 0;
    private boolean warningShown = false;
    private final int maxHints = 600;
    /**
     * One flag per status-bar star, index 0 for star 1 up to index 2 for star 3: 1 means the lit
     * image is shown, 0 the dark one. updateStarsAndCoins animates only when a star's state
     * changes, so all three start at 1 and a fresh game shows lit stars without a transition.
     */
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
    /**
     * Which overlay is up: 0 playing, 1 pause dialog, 2 rewarded dialog, 3 rewarded interstitial
     * playing, 4 rewarded interstitial panel, 12 tutorial or hint mode dialog. Saved as
     * "gameStatus" and used by onResume to reopen the same overlay.
     */
    private int activeMode = 0;
    private final int levelZero = 0;
    private final int levelOne = 1;
    private final int colorTextLight = 2;
    private final int codeNone = 0;
    private final int codeOne = 1;
    private final int animDuration = 2;
    /**
     * What to do once an interstitial (or the own-ad screen) is over: 1 resumes the game, 2
     * finishes the activity. handlePendingAction runs it and resets it to 0, so an action runs at
     * most once.
     */
    private int pendingAction2 = 0;
    /**
     * Counts AdMob interstitial load failures; it sets the retry delay and, in showInterstitial,
     * whether the own-ad screen replaces a missing interstitial (from 6 failures on).
     */
    private int interstitialFailCount = 0;
    /**
     * Counts MAX interstitial load failures and sets the exponential retry delay in
     * interstitialListener.
     */
    private int interstitialCount;
    /**
     * Time of the last own-banner setup in updateOwnAdBanner; the banner is set up again only
     * after 60 s have passed.
     */
    private long startTime = 0;
    /**
     * Preference manager, taken from SoodexApp in onCreate or created here when that returns null.
     */
    private SPMgr prefs;
    /**
     * When set, the next onResume resumes play instead of opening the pause dialog; set for
     * restored and brand-new games and by the "doNotPause" intent extra, and cleared at the end of
     * every onResume.
     */
    private boolean skipPauseOnResume = false;
    /**
     * Counts failed ads SDK initialisations; adsInitCallback retries while it stays below 5 and
     * resets it on success.
     */
    private int adRetryCount;
    private AppRateDialog appRateDialog = new AppRateDialog();
    /**
     * Drives the status-bar watch-ad prompt: 1 means a prompt may show, 2 means it has shown, 0
     * means a rewarded ad is being shown. Only showWatchAdPrompt moves it from 1 to 2.
     */
    private int rewardState = 0;
    /** Placement of the rewarded ad that is about to be shown */
    private String adPlacement = "0";
    /**
     * Set in onSaveInstanceState unless a rewarded ad is on screen, and cleared when a rewarded or
     * rewarded interstitial ad starts showing. While set, earned rewards are stored instead of
     * granted.
     */
    private boolean rewardPending = false;
    /**
     * Preference key of the stored pending-reward flag; onResume grants the reward when it is true
     * and onRewarded removes it.
     */
    private String pendingRewardPrefKey = "SP_GPenRew";
    private boolean isAdShowing = false;
    private boolean isAdRequested = false;

    /** Guards against applying more than one hint from the same dialog */
    private boolean hintBusy = false;
    private int bannerState = 0;
    /**
     * Time in ms when the current rewarded ad finished loading; 0 while loading. onResume reloads
     * an ad older than FirebaseMgr.getRewardedAdTimeInMemory() seconds.
     */
    private long adLoadedTime = 0;
    /**
     * True once the ads SDK reports ready; loadRewardedVideo and maybeLoadInterstitial do nothing
     * until then.
     */
    private boolean adsInitialized = false;
    /**
     * Rewarded ad state: 0 idle, 1 loading, 2 loaded, 3 on screen. handleRewardOutcome refuses to
     * show a second ad while it is 3, and pendingAction treats 3 as "reward may arrive while we
     * are stopped".
     */
    private int adState = 0;
    private boolean isEvent = false;
    private ViewGroup rootView;
    private TextView infoTextView;
    private Handler mainHandler;
    /**
     * Set once by showAutoCompleteButton; after that every user entry can trigger auto-complete
     * again, see onCellValueEntered.
     */
    private boolean autoCompleteEnabled = false;

    /**
     * Leaves the game from the game-over menu and map buttons. When the rate dialog is due it is
     * shown instead and the activity stays open.
     */
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playClickSound();
            if (!AppRateDialog.isRateDialogDue(GameActivity.this)) {
                markSp26Flag();
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
            } else {
                showDialog(new AppRateDialog(), "css.g_ARD", true, true);
            }
        }
    };

    // Rewarded ad opt-in click: the view's tag holds the rewarded location index
    View.OnClickListener onNoteClick = new View.OnClickListener() {
        // Shared by every watch-ad button; a failure anywhere is logged and the button is still
        // re-enabled in the finally block.
        @Override
        public void onClick(View noteView) {
            try {
                // Disabled while the click is handled so a double tap cannot request two ads.
                noteView.setEnabled(false);
                adPlacement = noteView.getTag().toString();
                // Placement 0 plays no click sound; every higher placement does.
                if (Integer.parseInt(adPlacement) > 0) {
                    SoodexApp.getSoundMgr().playClickSound();
                }
                // The tag string is parsed as an index into RewardedLocation; a bad tag throws and
                // is caught below, so no ad is requested.
                AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.values()[Integer.parseInt(adPlacement)]);

                // Log opt-in
                if (rewardedAd != null) {
                    FirebaseMgr.logEvent("rwd_" + adPlacement + "_optin_ok", null);
                } else {
                    if (SoodexApp.isNetworkAvailable()) {
                        FirebaseMgr.logEvent("rwd_" + adPlacement + "_optin_noad", null);
                    } else {
                        FirebaseMgr.logEvent("rwd_" + adPlacement + "_optin_noin", null);
                        showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_NoInternet));
                    }
                }
                // Outcome 1 marks the reward as "game" (a star back), then shows a loaded ad or
                // pauses and loads one.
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
        // Coins for a star are only for subscribers and premium users; everyone else gets a dialog
        // saying the feature is not available.
        @Override
        public void onClick(View view) {
            // Check if Pro
            if (UserMgr.isSubscribed() || UserMgr.isPremium()) {
                SoodexApp.getSoundMgr().playClickSound();
                if (view.getTag() != null) {
                    // The tag is a hint price set in initViews from game.getHintPrices(); zero or
                    // negative prices do nothing.
                    int price = (int) view.getTag();
                    if (price > 0) {
                        // spendCoins returns false when the balance is too low, and then a
                        // not-enough-coins toast is shown instead of the reward.
                        if (UserMgr.spendCoins(price)) {
                            // Stores 1 under rewardTypePrefKey before onRewarded runs.
                            SoodexApp.getSpMgr().putInt(rewardTypePrefKey, 1);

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
                // dialogType 5 with one button; the result handler re-arms and may show the
                // watch-ad prompt.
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
                        // Reset to 1 so showWatchAdPrompt may run again; it is only called when
                        // neither the game-over screen nor the rewarded dialog is visible, to keep
                        // the prompt off those screens.
                        rewardState = 1;
                        if (findViewById(R.id.gameOver_layMain).getVisibility() != View.VISIBLE && findViewById(R.id.game_dialogRewarded).getVisibility() != View.VISIBLE) {
                            showWatchAdPrompt();
                        }
                    }
                });

                showDialog(dialog, "css.g_YND", false, true);
            }
            // The status-bar watch-ad banner is hidden on every path through this click.
            findViewById(R.id.gameSB_layWatchAd).setVisibility(View.GONE);
        }
    };

    // SudokuGame Listener
    private SudokuGame.SudokuGame_Listener gameListener = new SudokuGame.SudokuGame_Listener() {
        // Cell updated
        @Override
        public void onCellValueEntered(Cell cell, boolean isUpdatedByUserInput, boolean isPuzzleSolved) {
            // User input plays the input sound; any other change (a revert) plays the revert sound
            // and refreshes stars and coins.
            if (isUpdatedByUserInput) {
                // Only validation mode 1 plays an input sound for each entry.
                if (validationMode == 1) {
                    SoodexApp.getSoundMgr().playInputSound();
                }
                // Once auto-complete is available and its tutorial seen, every user entry
                // re-triggers it, as long as the button is still enabled.
                if (autoCompleteEnabled && !TutorialMgr.shouldShowTutorial(TutorialMgr.Tutorial.AUTO_COMPLETE)) {
                    try {
                        if (findViewById(R.id.game_layBtnAutoComplete).isEnabled()) {
                            // Posted rather than run inline, so auto-complete runs after this
                            // callback returns.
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
                // The game is written to the database after every cell change; update returning
                // false shows a database error toast.
                if (!database.update(game)) {
                    showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                }
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            }
        }

        // Hint Used
        @Override
        public void onHelpUsed(final int newHintsUsed) {
            // A used hint changes the coin balance and, in quick game mode, the input limits.
            updateStarsAndCoins();
            updateInputLimits();
        }

        // Level Hint in Flag Set
        @Override
        public void onFlagUnlocked(int level, boolean[] levelHintActive) {
            // Set to Board
            board.setLevelAdded(levelHintActive);
            updateStarsAndCoins();
        }

        // Puzzle solved
        @Override
        public void onGameOver(boolean leaveGame) {
            if (leaveGame || UserMgr.isPremium() || !FirebaseMgr.isUseRewardedInterstitial()) {
                reportGameOver();
            } else {
                showRewardedInterstitialPanel();
            }

            // Submit score
            String leaderboardID = LevelMgr.getLeaderboardId(GameActivity.this, game.getLevel());
            if (leaderboardID != null) {
                if (UserMgr.isGoogleAccount()) {
                    PlayGames.getLeaderboardsClient(GameActivity.this).submitScore(leaderboardID, game.getScore());
                }
            }
        }

        // onHintCell - Cell to Hint
        @Override
        public void onNextEmptyCell(final Cell heintCell, final int valToInsert2) {
            selectedCell = heintCell;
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
                        // 300 ms after the hint, the board lock is removed only if the cell
                        // already holds its solution value.
                        if (selectedCell.getValue() == game.getSolution().getCell(selectedCell.getRowIndex(), selectedCell.getColumnIndex()).getValue()) {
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
        public void onNearlyComplete() {
            if (!AppRateDialog.isRateDialogDue(GameActivity.this)) {
                maybeLoadInterstitial();
            }
        }

        @Override
        public void onSolutionDetermined() {
            showAutoCompleteButton();
        }

        // onMistakesChanged
        @Override
        public void onMistakesChanged(int newMistakeCount) {
            if (newMistakeCount == 1) {
                rewardState = 1;

                // Handle Pro/Ad/Loading states
                if (UserMgr.isPremium() || UserMgr.isSubscribed() || adState == 2 || !AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.STATUS_BAR)) {
                    // Shown at once when no ad is needed (premium or subscribed), an ad is already
                    // loaded (adState 2), or status-bar rewarded ads are off; otherwise
                    // onRewardedAdLoaded shows it once the ad arrives.
                    showWatchAdPrompt();
                }
                loadRewardedFor(AdsMgr.RewardedLocation.STATUS_BAR, false);
            }
            if (!UserMgr.isPremium() && (newMistakeCount == 2)) {
                // Pre-fetch for game over
                if (FirebaseMgr.isUseRewardedInterstitial()) {
                    // The remote rewarded interstitial setting picks which ad is preloaded for the
                    // game-over screen.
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
        // Clears the retry count and marks the SDK ready so the next load requests go through.
        @Override
        public void onSuccess() {
            adRetryCount = 0;
            adsInitialized = true;
        }

        @Override
        public void onFailure() {
            // Retries 500 ms after each failure while the pre-incremented count stays below 5:
            // failures 1 to 4 retry, the fifth stops.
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

    // Hides the auto-complete button with a slide-out animation and fills the empty cells
    private final Runnable autoCompleteRunnable = new Runnable() {
        // Posted, never run inline, from the button click, the listener and two 4000 ms delays; it
        // acts only while the button is still visible.
        @Override
        public void run() {
            View layAutoComplete = findViewById(R.id.game_layBtnAutoComplete);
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
                        if (findViewById(R.id.game_layBtnAutoComplete) != null) {
                            findViewById(R.id.game_layBtnAutoComplete).setVisibility(View.GONE);
                        }
                    }
                });
                hideAnim.setDuration(800L);

                // The slide-out plays over 800 ms; the button becomes GONE only when the animation
                // ends.
                layAutoComplete.startAnimation(hideAnim);
                // Disabled, so the cells filled here post no further run. The first step reports
                // the first empty cell into selectedCell; each next step fills it.
                layAutoComplete.setEnabled(false);
                boolean solved = game.beginAutoSolve();
                // The loop runs on the UI thread until autoSolveCell reports the puzzle solved, so
                // every remaining cell is filled before this run returns.
                while (!solved) {
                    solved = game.autoSolveCell(selectedCell.getRowIndex(), selectedCell.getColumnIndex());
                }
            }
        }
    };

    RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // AdMob load failures share onRewardedAdFailed with MAX failures, so both providers
            // follow the same retry and message rules.
            onRewardedAdFailed(loadAdError.getCode(), loadAdError.getMessage());
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd rewardedAdLoaded) {

        }
    };

    FullScreenContentCallback rewardedAdCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            adState = 0;
            rewardedAd = null;
            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
            // Reload the rewarded ad
            loadRewardedVideo(true);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            rewardedAd = null;
            adState = 0;

            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
            if (game.getGameState() == 1) {
                rewardState = 1;
            }

            long durationInSeconds = (System.currentTimeMillis() - adLoadedTime) / 1000;
            loadRewardedVideo(true);

            SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:" + durationInSeconds + "secs" + "\nMSG:" + adError.toString()));
        }

        @Override
        public void onAdShowedFullScreenContent() {
            pauseGame();
            adState = 3;
            rewardPending = false;
            rewardedAd = null;

            FirebaseMgr.logEvent("rwd_" + adPlacement.toString() + "_impression", null);

            // The fallback timer restarts for each show: after AdsMgr.rewardFallbackSeconds
            // seconds, if the ad is still on screen, the reward is stored as pending.
            removeHandlerCallbacks(pendingAction);
            getHandler().postDelayed(pendingAction, AdsMgr.rewardFallbackSeconds * 1000);
        }
    };

    OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
            adState = 0;
            AdsMgr.resetAdTimer();
            // While rewardPending is set, the reward is not granted now. Instead, a flag is stored
            // under the preference key held in pendingRewardPrefKey. onRewarded runs only when rewardPending
            // is false.
            if (rewardPending) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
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
            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            adState = 0;
            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            adState = 0;
            AdsMgr.resetAdTimer();
            if (rewardPending) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                onRewarded();
            }
        }
    };

    /**
     * Runs after the reward grace delay. If the rewarded ad is still on screen (adState 3), the
     * reward is stored as a preference flag under pendingRewardPrefKey.
     */
    Runnable pendingAction = new Runnable() {
        // Posted from the show callbacks and removed before every repost and in onDestroy.
        @Override
        public void run() {
            // Still showing the rewarded ad: store the reward as pending
            if (adState == 3) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
            }
        }
    };

    // Drops the expired rewarded ad and reloads it
    Runnable adReloadRunnable = new Runnable() {
        // Posted from onRewardedAdLoaded after the in-memory lifetime; the reload is skipped while
        // the activity is paused.
        @Override
        public void run() {
            rewardedAd = null;
            if (!adsPaused) {
                loadRewardedVideo(true);
                SoodexApp.logDebug("ADS_REW", "Rewarded TTL limit reached, reloading");
            }
        }
    };

    /**
     * Set when an AdMob interstitial fails to show and cleared before the next attempt.
     */
    private boolean interstitialFailed = false;
    /**
     * Starts true and is flipped by onPause and onResume; while true, no ad retry is scheduled, no
     * toast is shown and a held AdMob interstitial is not shown.
     */
    private boolean adsPaused = true;
    /**
     * 0 none, 1 a load started here, 2 taken from the AdsMgr cache; maybeLoadInterstitial combines
     * it with interstitialLoadTime to skip loads.
     */
    private int adShowCount = 0;

    /**
     * Start time of the current interstitial load, or the cache time for a cached ad; 0 after the
     * ad is used or fails.
     */
    private long interstitialLoadTime = 0;

    FullScreenContentCallback interstitialAdCallback = new FullScreenContentCallback() {
        // Dismissal resets the ad timer and then runs the resume or exit queued in pendingAction2.
        @Override
        public void onAdDismissedFullScreenContent() {
            adShowCount = 0;
            interstitialAd = null;
            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
            SoodexApp.logDebug("ADS_INT", "Interstitial_Dismissed.");
            AdsMgr.resetAdTimer();
            handlePendingAction();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;
            adShowCount = 0;
            interstitialFailed = true;
            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
            FirebaseMgr.logEvent("game_ad_int_show_failed" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
            SoodexApp.logDebug("ADS_INT", "Interstitial_Failed_to_show.");
            SoodexApp.logException(new Exception(adError.getMessage()));

            handlePendingAction();
            maybeLoadInterstitial();    // Reload
        }

        @Override
        public void onAdShowedFullScreenContent() {
            interstitialAd = null;
            adShowCount = 0;
            UserMgr.trackAdRevenue(2);
            UserMgr.incrementInterstitialCount();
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
            if (!adsPaused) {
                // Exponential backoff before retrying
                final long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, interstitialCount)));
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        maybeLoadInterstitial();
                    }
                }, delay);
            }
            FirebaseMgr.logEvent("game_ad_intmax_load_fail_" + maxError.getCode() + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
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

            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
            handlePendingAction();

            UserMgr.incrementInterstitialCount();
            AdsMgr.resetAdTimer();

            SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdHidden");
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            maxInterstitialAd = null;
            adShowCount = 0;
            interstitialLoadTime = 0;

            SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
            FirebaseMgr.logEvent("game_ad_intmax_show_fail" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
            maybeLoadInterstitial(); // Reload

            SoodexApp.logDebug("ADS_INT", "MaxInterstitial_Failed_to_show.");
            SoodexApp.logException(new Exception(maxError.getMessage()));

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

    private int rewardedInterstitialState = 0; // 0 - not loaded, 1 - loading, 2 - loaded, 3 - shown
    /**
     * Seconds left on the rewarded interstitial countdown; startRewardCountdown starts a new
     * countdown only when it is 0.
     */
    private int countdownTicks = 0;
    /**
     * Created lazily on first countdown use.
     */
    private Handler countdownHandler;

    Runnable countdownRunnable = new Runnable() {
        // Each run lowers the count by one and reposts itself after 800 ms. From 6, the first run
        // shows 5 and the sixth, about 4 s later, shows 0 and shows the ad.
        @Override
        public void run() {
            countdownTicks--;
            if (countdownTicks < 0) countdownTicks = 0;

            View panel = rootView.findViewById(R.id.game_dialogRewardedInterstitial);

            // The countdown continues only while the panel is visible; otherwise it removes its
            // own pending runs.
            if (panel != null && panel.getVisibility() == View.VISIBLE) {
                ((TextView_Soodex) panel.findViewById(R.id.gameDRI_tvCountdown)).setText(String.valueOf(countdownTicks));

                if (countdownTicks > 0) {
                    if (countdownHandler == null) countdownHandler = new Handler();
                    countdownHandler.postDelayed(countdownRunnable, 800L);
                } else if (rewardedInterstitialAd != null) {
                    // Timer reached zero
                    rewardedInterstitialState = 3;
                    rewardedInterstitialAd.show(GameActivity.this, GameActivity.this);
                    // activeMode 3 marks the ad as playing; onResume has no case for it, so
                    // returning from the ad leaves the overlays as they were.
                    activeMode = 3;
                    FirebaseMgr.logEvent("rwd_5_optin_ok", null);
                } else {
                    // With no ad at zero, the state returns to 0 and a reload starts; its load
                    // callback restarts the countdown if the panel is still visible.
                    String logKey = "rwd_5_optin" + ((!SoodexApp.isNetworkAvailable()) ? "_noin" : "_noad");
                    FirebaseMgr.logEvent(logKey, null);
                    SoodexApp.reportException(new Exception(), "Rewarded Interstitial Null, reloading");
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

    /**
     * Orientation recorded when the AdMob banner load starts; resetBannerAd checks it for
     * landscape failures.
     */
    private int bannerOrientation = Configuration.ORIENTATION_PORTRAIT;
    private int bannerPosition = -1;

    private boolean bannerRetry = false;
    /**
     * Banner failure count at which width retries began; getBannerAdSize picks a width from the
     * difference between the current fail count and this baseline.
     */
    private int adsAttempt = 0;
    private String lastBannerError = "N/A";

    MaxAdViewAdListener bannerListener = new MaxAdViewAdListener() {
        @Override
        public void onAdLoaded(MaxAd maxAd) {

        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            SoodexApp.logDebug("ADS_BAN", "MaxBanner_onAdFailedToLoad #" + AdsMgr.getBannerFailCount() + " Error: " + error.toString() + " +Info: " + ((MaxErrorImpl) error).getAdLoadFailureInfo());
            resetBannerAd(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {

        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError error) {
            SoodexApp.logDebug("ADS_BAN", "MaxBanner_onAdFailedToLoad #" + AdsMgr.getBannerFailCount() + " Error: " + error.toString() + " +Info: " + ((MaxErrorImpl) error).getAdLoadFailureInfo());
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
        // Launched for the own-ad screen; returning from it resets the ad timer and runs the
        // queued action, as an interstitial dismissal does.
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
     * Preference key of the reward type: 1 gives a star back, 2 grants the map reward. onRewarded
     * reads it with default 1 and removes it afterwards.
     */
    private String rewardTypePrefKey = "SP_GTypRew";

	private int rewardLevel;
	private boolean auxiliaryFlag;
	private boolean statusFlag;

	/**
	 * Loads only from state 0, so calls while loading, loaded or shown do nothing; subscribers
	 * never load it.
	 */
	private void loadRewardedInterstitial() {
		if ( UserMgr.isSubscribed() ) return;

		if (this.rewardedInterstitialState==0) {
			try {
				// The description views are set in try blocks because the panel may not be in the
				// layout; a missing view is ignored.
				TextView_Soodex tvCountdownDescription=this.rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
				tvCountdownDescription.setText(getString(R.string.errmsg_rewarded_noAds));
			}catch (Exception ignore){}

			SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_Loading");
			this.rewardedInterstitialState = 1;
			this.rewardedInterstitialAd = null;

			String adUnitId = getString(R.string.ADMOB_REWARDED_INTERSTITIAL_ID);
			try {
				// The SDK is initialised if needed, but the load below is requested either way.
				if (!MainActivity.isAdsSdkReady()) MainActivity.initAdsSdk(this, adsInitCallback);
			} catch (Exception e) {
				SoodexApp.logException(e);
			}

			try {
				TextView_Soodex tvCountdownDescription=this.rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
				tvCountdownDescription.setText(getString(R.string.GO_loadingVideo));
			} catch (Exception ignore) {}

			AdRequest adRequest = new AdRequest.Builder().build();

			RewardedInterstitialAd.load(this, adUnitId, adRequest, new RewardedInterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
					// The ad is kept with state 2 and its full-screen callbacks set before the
					// countdown can show it.
					rewardedInterstitialState = 2;
					rewardedInterstitialAd = ad;
					rewardedInterstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							// Dismissal only resets state; the reward path, onUserEarnedReward,
							// starts the next load.
							super.onAdDismissedFullScreenContent();
							rewardedInterstitialAd = null;
							SoodexApp.getSoundMgr().setPausedForAd(GameActivity.this, false);
							rewardedInterstitialState = 0;
							SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_onAdDismissedFullScreenContent");
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							super.onAdFailedToShowFullScreenContent(adError);
							// A failed show drops the ad and starts a new load immediately.
							rewardedInterstitialAd = null;
							rewardedInterstitialState = 0;
							loadRewardedInterstitial();
							SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_onAdFailedToShowFullScreenContent " + adError.toString());
						}

						@Override
						public void onAdShowedFullScreenContent() {
							// As for rewarded ads: rewardPending is cleared and the fallback timer
							// restarted, so a reward arriving after a stop is stored.
							rewardPending = false;
							rewardedInterstitialAd = null;
							rewardedInterstitialState = 3;
							removeHandlerCallbacks(pendingAction);
							getHandler().postDelayed(pendingAction, AdsMgr.rewardFallbackSeconds*1000);
							SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_onAdShowedFullScreenContent");
							FirebaseMgr.logEvent( "rwd_5_impression", null );
						}
					});

					try {
						TextView_Soodex tvCountdownDescription=rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
						tvCountdownDescription.setText(getString(R.string.GDRI_countdownDescription));
					} catch (Exception ignore) {}

					// turn off loading message and turn on countdown only if we are still on countdown screen for it
					if ( rootView!=null && rootView.findViewById(R.id.game_dialogRewardedInterstitial)!=null && rootView.findViewById(R.id.game_dialogRewardedInterstitial).getVisibility()==View.VISIBLE) {
						startRewardCountdown();
					}
				}

				@Override
				public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
					// With the panel open, a failed load closes it and goes to game over;
					// otherwise a regular rewarded ad is loaded instead.
					super.onAdFailedToLoad(loadAdError);
					rewardedInterstitialAd = null;
					rewardedInterstitialState = 0;
					try {
						TextView_Soodex tvCountdownDescription=rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
						tvCountdownDescription.setText(getString(R.string.errmsg_rewarded_noAds));
					} catch (Exception ignore) {}
					SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_FailedToLoad Error ("+loadAdError.toString()+")");

					View dialogRewardedInterstitial = rootView.findViewById(R.id.game_dialogRewardedInterstitial);
					if (dialogRewardedInterstitial!=null && dialogRewardedInterstitial.getVisibility()==View.VISIBLE) {
						dialogRewardedInterstitial.setVisibility(View.INVISIBLE);
						reportGameOver();
					} else {
						loadRewardedVideo(false);
					}
				}
			});
		}
	}

	/**
	 * TransitionDrawable animates from layer 0 to layer 1, so true gives a lit-to-dark fade and
	 * false a dark-to-lit fade.
	 */
	private TransitionDrawable buildStarDrawable(boolean expandedSize) {
		Drawable[] drawablesForTransition = new Drawable[2];
		if (expandedSize) {
			drawablesForTransition[0]=SoodexTools.getDrawable(this, R.drawable.ic_star_small);
			drawablesForTransition[1]=SoodexTools.getDrawable(this, R.drawable.ic_star_small_off);
		} else {
			drawablesForTransition[0]=SoodexTools.getDrawable(this, R.drawable.ic_star_small_off);
			drawablesForTransition[1]=SoodexTools.getDrawable(this, R.drawable.ic_star_small);
		}
		return new TransitionDrawable(drawablesForTransition);

	}
    private MaxAdView maxAdView;
    private int levelId;
    private int retryCount;
    private int gameState;
    private boolean stateFlag;

    private KonfettiMgr confetti;

    /**
     * Inflates the game layout and wires up its views, sizes and click handlers.
     */
    private void initViews() {
        String levelStr = "", title = "";

        // Game state 1 rotates to a random theme before the theme is applied.
        if (gameState == 1) {
            ThemeMgr.rotateRandomTheme();
        }
        // Theme and language are applied before setContentView so the inflated views use them.
        ThemeMgr.applyTheme(this, game.getPage());

        LanguageMgr.applyLanguage(this);

        try {
            setContentView(R.layout.activity_game);
        } catch (OutOfMemoryError om) {
            showToast(MainActivity.MsgType.ERROR, "LOW MEMORY!! Restarting...)");
            SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
            SoodexApp.logException(om);
            finish();
            SoodexApp.restartApp();
        } catch (InflateException in) {
            showToast(MainActivity.MsgType.ERROR, "LOW MEMORY!!) Restarting...");
            SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
            SoodexApp.logException(in);
            finish();
            SoodexApp.restartApp();
        }

        // The confetti view must come from the newly set layout, so it is wrapped after
        // setContentView.
        confetti = new KonfettiMgr((KonfettiView) findViewById(R.id.game_konfettiView));

        updateTimerVisibility();

        if (UserMgr.isBetaTester()) {
            findViewById(R.id.gameDP_groupBtnMailBeta).setVisibility(View.VISIBLE);
        }

        // Hint price index 0 goes to the status-bar and rewarded-dialog buy buttons and index 1 to
        // the game-over button; the tags are what buyStarClickListener charges.
        findViewById(R.id.gameSB_groupBtnBuy).setVisibility(View.VISIBLE);
        findViewById(R.id.gameSB_ivBtnBuyStar).setTag(game.getHintPrices()[0]);
        findViewById(R.id.gameSB_ivBtnBuyStar2).setTag(game.getHintPrices()[0]);
        // Non-subscribers get the inverted button background on the buy buttons.
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            findViewById(R.id.gameSB_ivBtnBuyStar).setBackgroundResource(R.drawable.btn_common_inv);
            findViewById(R.id.gameSB_ivBtnBuyStar2).setBackgroundResource(R.drawable.btn_common_inv);
        }
        ((TextView_Soodex) findViewById(R.id.gameSB_tvBtnBuyStarPrice)).setText(String.valueOf(game.getHintPrices()[0]));
        ((TextView_Soodex) findViewById(R.id.gameSB_tvBtnBuyStar2Price)).setText(String.valueOf(game.getHintPrices()[0]));

        findViewById(R.id.gameOver_Map_groupBtnBuyStar).setVisibility(View.VISIBLE);
        findViewById(R.id.gameOver_Map_ivBtnBuyStar).setTag(game.getHintPrices()[1]);
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            findViewById(R.id.gameOver_Map_ivBtnBuyStar).setBackgroundResource(R.drawable.btn_common_inv);
        }
        ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnBuyStarPrice)).setText(String.valueOf(game.getHintPrices()[1]));

        findViewById(R.id.gameDR_groupBtnBuyStar).setVisibility(View.VISIBLE);
        findViewById(R.id.gameDR_ivBtnBuyStar).setTag(game.getHintPrices()[0]);
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            findViewById(R.id.gameDR_ivBtnBuyStar).setBackgroundResource(R.drawable.btn_common_inv);
        }
        ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnBuyStarPrice)).setText(String.valueOf(game.getHintPrices()[0]));

        // Only users who are neither subscribed nor premium get a banner; subscribers who are not
        // premium keep their watch-ad buttons.
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            adContainer = findViewById(R.id.game_layAdsBanner);

            showBanner();
        } else {
            findViewById(R.id.game_groupBanner).setVisibility(View.GONE);
            if (UserMgr.isPremium()) {
                findViewById(R.id.gameSB_ivBtnWatchAd).setVisibility(View.GONE);
                findViewById(R.id.gameSB_ivBtnWatchAd2).setVisibility(View.GONE);
                findViewById(R.id.gameOver_Map_groupBtnWatchAd).setVisibility(View.GONE);
                findViewById(R.id.gameDR_groupWatchAd).setVisibility(View.GONE);
            }
        }

        findViewById(R.id.game_layAdsBanner).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                                                            // The listener removes itself first, so the sizing
                                                                                            // runs once, on the first draw.
                                                                                            @Override
                                                                                            public boolean onPreDraw() {
                                                                                                //We need to remove the listener
                                                                                                findViewById(R.id.game_layAdsBanner).getViewTreeObserver().removeOnPreDrawListener(this);

                                                                                                try {
                                                                                                    DisplayMetrics metrics = new DisplayMetrics();
                                                                                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                                                                                    int height;

                                                                                                    float density = metrics.density;
                                                                                                    // This is the screen height in dp.
                                                                                                    // For example, 2400 px at density 3.0 gives 800 dp,
                                                                                                    // which is above 720, so the target is 90 dp, or
                                                                                                    // ceil(3.0 * 90) = 270 px.
                                                                                                    int screenHeightDp = (int) (metrics.heightPixels / density);

                                                                                                    // The minimum height steps by screen height: at most
                                                                                                    // 400 dp gives 32 dp, at most 720 dp gives 50 dp,
                                                                                                    // anything taller 90 dp.
                                                                                                    if (screenHeightDp <= 400) {
                                                                                                        height = (int) Math.ceil(density * 32.0);
                                                                                                    } else if (screenHeightDp <= 720) {
                                                                                                        height = (int) Math.ceil(density * 50.0);
                                                                                                    } else {
                                                                                                        height = (int) Math.ceil(density * 90.0);
                                                                                                    }

                                                                                                    if (adContainer != null && height > 0) {
                                                                                                        // only if it fits within 16% of the screen height
                                                                                                        if (height <= (int) Math.ceil(metrics.heightPixels * 0.16)) adContainer.setMinimumHeight(height);
                                                                                                    }

                                                                                                    // A height saved by loadBanner for this orientation
                                                                                                    // replaces the stepped height only if it is taller
                                                                                                    // and still under 16% of the screen.
                                                                                                    int bannerHeight = AdsMgr.getBannerHeight(getResources().getConfiguration().orientation);

                                                                                                    if (adContainer != null && metrics.heightPixels > 0 && bannerHeight > 0) {
                                                                                                        // a taller banner height wins if it stays below 16% of the screen height
                                                                                                        if (bannerHeight > height && bannerHeight < (int) Math.ceil(metrics.heightPixels * 0.16)) adContainer.setMinimumHeight(bannerHeight);
                                                                                                    }
                                                                                                } catch (Exception e) {
                                                                                                    try {
                                                                                                        SoodexApp.logException(e);
                                                                                                    } catch (Exception je) {
                                                                                                        SoodexApp.logException(je);
                                                                                                    }
                                                                                                }

                                                                                                // Returning true lets the first frame draw.
                                                                                                return true;
                                                                                            }
                                                                                        }
        );

        rootView = findViewById(R.id.game_rootView);

        board = findViewById(R.id.game_sudokuBoard);
        findViewById(R.id.game_sudokuBoard).getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                                                                           // Runs once on first draw to rework board and panel
                                                                                           // constraints when the board takes the whole width
                                                                                           // (portrait) or the whole height (landscape).
                                                                                           @Override
                                                                                           public boolean onPreDraw() {
                                                                                               try {
                                                                                                   SudokuBoard board = findViewById(R.id.game_sudokuBoard);
                                                                                                   //We need to remove the listener
                                                                                                   board.getViewTreeObserver().removeOnPreDrawListener(this);

                                                                                                   DisplayMetrics metrics = new DisplayMetrics();
                                                                                                   getWindowManager().getDefaultDisplay().getMetrics(metrics);

                                                                                                   if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                                                                                       // In portrait, a board exactly as wide as the screen
                                                                                                       // is anchored under guideline_top with height 0, and
                                                                                                       // the input panel fills the gap above the banner
                                                                                                       // separator with 2 dp margins.
                                                                                                       if (board.getWidth() == metrics.widthPixels) {
                                                                                                           SoodexApp.logInfo("Board", "Readjusted constraints");
                                                                                                           int margin = (int) Math.ceil(metrics.density * 2.0);

                                                                                                           ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(
                                                                                                                   ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
                                                                                                           lp.topToBottom = R.id.guideline_top;
                                                                                                           lp.startToStart = R.id.game_rootView;
                                                                                                           lp.endToEnd = R.id.game_rootView;
                                                                                                           board.setLayoutParams(lp);

                                                                                                           lp = new ConstraintLayout.LayoutParams(
                                                                                                                   ConstraintLayout.LayoutParams.MATCH_PARENT, 0);
                                                                                                           lp.setMargins(margin, margin, margin, margin);
                                                                                                           lp.topToBottom = R.id.game_sudokuBoard;
                                                                                                           lp.bottomToTop = R.id.game_bannerSeparatorView;
                                                                                                           lp.startToStart = R.id.game_rootView;
                                                                                                           lp.endToEnd = R.id.game_rootView;
                                                                                                           findViewById(R.id.input_methods).setLayoutParams(lp);
                                                                                                       }
                                                                                                   } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                                                                                       IMControlPanel panel = findViewById(R.id.input_methods);
                                                                                                       ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) panel.getLayoutParams();

                                                                                                       // In landscape the board is re-anchored only when
                                                                                                       // its height equals the pause button plus the panel
                                                                                                       // plus the panel's vertical margins.
                                                                                                       int requiredHeight = findViewById(R.id.game_layBtnPause).getHeight() + panel.getHeight() + lp.topMargin + lp.bottomMargin;

                                                                                                       if (board.getHeight() == requiredHeight) {
                                                                                                           lp = new ConstraintLayout.LayoutParams(
                                                                                                                   ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
                                                                                                           lp.topToTop = R.id.game_rootView;
                                                                                                           lp.bottomToTop = R.id.game_bannerSeparatorView;
                                                                                                           lp.startToStart = R.id.game_rootView;
                                                                                                           board.setLayoutParams(lp);
                                                                                                       }
                                                                                                   }
                                                                                               } catch (Exception e) {
                                                                                                   SoodexApp.logException(e);
                                                                                               }

                                                                                               return true;
                                                                                           }
                                                                                       }
        );

        timerMinutesText = findViewById(R.id.game_sb_tvTimerMin);
        timerSecondsText = findViewById(R.id.game_sb_tvTimerSec);

        // Saved mode 2 takes its label from the current game mode's difficulty. Mode 1 shows a
        // padded level number and a title based on levelId. Every other mode shows the
        // level number and the game's difficulty.
        if (GameModeMgr.getSavedGameMode() == 2) {
            title = UserMgr.getDifficultyLabel(this, GameModeMgr.getGameMode());
            levelStr = title;
        } else if (GameModeMgr.getSavedGameMode() == 1) {
            levelStr = String.format(Locale.ROOT, "%s %03d", getString(R.string.G_level), game.getLevelId());
            title = UserMgr.getLevelName(this, levelId);
        } else {
            try {
                levelStr = game.getLevel() + ". ";

                title = UserMgr.getDifficultyLabel(this, game.getDifficulty());
            } catch (Exception e) {
                SoodexApp.logException(e);

                showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
            }
        }
        // Daily challenge and event modes append the title to the level number, e.g. "12. "
        // followed by the difficulty label.
        if (GameModeMgr.getSavedGameMode() == 3 || GameModeMgr.getSavedGameMode() == 4)
            levelStr += title;

        ((TextView_Soodex) findViewById(R.id.game_sb_tvLevel)).setText(levelStr);
        ((TextView_Soodex) findViewById(R.id.gameDP_tvDifficulty)).setText(title);

        findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);

        // The board gets the game before setupControlPanel, which initialises the panel with both.
        board.setGame(game);

        setupControlPanel();

        findViewById(R.id.gameOver_Map_ivBtnMap).setOnClickListener(closeClickListener);

        // Event mode turns the map button into a medal with the event back label.
        if (GameModeMgr.getSavedGameMode() == 4) {
            ((ImageView) findViewById(R.id.gameOver_Map_ivBtnMap)).setImageResource(R.drawable.icb_medal_small);
            ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnMap)).setText(R.string.EV_btnGameOverBack);
        }

        if (GameModeMgr.getSavedGameMode() == 3)
            showDailyChallengeTrophy();

        findViewById(R.id.gameOver_ivBtnScoreDetail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Opening the score detail hides the daily-challenge trophy and, in portrait, the
                // big score to make room.
                findViewById(R.id.gameOver_groupDCTrophy).setVisibility(View.GONE);
                v.setVisibility(View.INVISIBLE);
                try {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        findViewById(R.id.gameOver_tvScore).setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
                findViewById(R.id.gameOver_groupDetail).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.gameOverWon_ivBtnMenu).setOnClickListener(closeClickListener);

        findViewById(R.id.gameOver_Map_ivBtnWatchAd).setOnClickListener(onNoteClick);
        findViewById(R.id.gameDR_ivBtnWatchAd).setOnClickListener(onNoteClick);
        findViewById(R.id.gameSB_ivBtnWatchAd).setOnClickListener(onNoteClick);
        findViewById(R.id.gameSB_ivBtnWatchAd2).setOnClickListener(onNoteClick);

        findViewById(R.id.gameDR_ivBtnBuyStar).setOnClickListener(buyStarClickListener);
        findViewById(R.id.gameSB_ivBtnBuyStar).setOnClickListener(buyStarClickListener);
        findViewById(R.id.gameSB_ivBtnBuyStar2).setOnClickListener(buyStarClickListener);
        findViewById(R.id.gameOver_Map_ivBtnBuyStar).setOnClickListener(buyStarClickListener);

        findViewById(R.id.game_layBtnPause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Pausing also starts an interstitial load when none is held, so one can be ready
                // when the player resumes.
                pauseGame();

                if (interstitialAd == null)
                    maybeLoadInterstitial();
            }
        });
        findViewById(R.id.game_layBtnPause).setLayerType(View.LAYER_TYPE_HARDWARE, null);

        findViewById(R.id.game_layBtnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                openSettings();
            }
        });
        findViewById(R.id.game_layBtnSettings).setLayerType(View.LAYER_TYPE_HARDWARE, null);

        findViewById(R.id.gameDP_ivBtnResume).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                pendingAction2 = 1;

                // showInterstitial returns false only when no interstitial applies; then the
                // resume runs now, otherwise the ad callbacks or showInterstitial itself run it.
                if (!showInterstitial())
                    handlePendingAction();
            }
        });

        findViewById(R.id.gameDP_ivBtnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                // With one mistake, exiting offers the rewarded dialog (EXIT_2_STARS) instead of
                // leaving.
                if (game.getMistakes() == 1) {
                    findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
                    findViewById(R.id.game_dialogRewarded).setVisibility(View.VISIBLE);

                    FirebaseMgr.logPrefixedEvent("rwd_1_visible" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
                    AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.EXIT_2_STARS);

                } else {
                    pendingAction2 = 2;

                    if (!showInterstitial())
                        handlePendingAction();
                }
            }
        });

        findViewById(R.id.gameDP_btnMailBeta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // The support message includes the level id, difficulty, validation mode and
                // mistake count.
                String info = "ID: " + game.getLevelId() + " DF: " + game.getDifficulty() + " VM: " + game.getValidationMode() + " ER: " + game.getMistakes();
                Intent intent = ContactMgr.createContactIntent(GameActivity.this, SoodexApp.buildContactInfo(info), UserMgr.isBetaTester());
                if (intent != null) startActivity(Intent.createChooser(intent, getString(R.string.IN_contactUs)));
            }
        });

        findViewById(R.id.gameDR_ivBtnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
            }
        });

        findViewById(R.id.gameDRI_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Closing the rewarded interstitial panel skips the ad and shows the game over.
                rootView.findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.INVISIBLE);
                reportGameOver();
            }
        });

        // swallows clicks while an ad is shown
        findViewById(R.id.game_AdLocking).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        findViewById(R.id.game_layBtnAutoComplete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before posting so a second tap cannot queue another run.
                v.setEnabled(false);

                SoodexApp.getSoundMgr().playClickSound();
                new Handler().post(autoCompleteRunnable);
                // The lock covers board and input while cells are filled; it is removed at once
                // only if the game is already complete, otherwise the delayed check in
                // onNextEmptyCell removes it.
                findViewById(R.id.game_view_lock_board_and_input_method).setVisibility(View.VISIBLE);
                if (game.isCompleted()) {
                    findViewById(R.id.game_view_lock_board_and_input_method).setVisibility(View.GONE);
                }

                FirebaseMgr.logPrefixedEvent("autocomplete", null);
            }
        });

        // swallows clicks on the board and input while it is locked
        findViewById(R.id.game_view_lock_board_and_input_method).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
    }
    private boolean settingsAttention;
    private int reportedValue;

    private IMControlPanelStatePersister controlPanelPersister;
    private boolean adRequested;
    private int adRetryCount2;

    private void updateSettingsIcon() {
        // Only while the settings goodie badge is pending does the icon switch to the theme's
        // attention icon.
        if (!newSettingsGoodie) return;
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(R.attr.statusBar_settings_attention_icon, value, true);
        ((ImageView) findViewById(R.id.game_ivBtnSettingsIcon)).setImageResource(value.resourceId);
    }

    private void updateDescriptionVisibility() {
        // Preference sp17b, default true, shows the pause and settings button labels.
        int visibility = SoodexApp.getSpMgr().getBoolean("sp17b", true) ? View.VISIBLE : View.GONE;
        findViewById(R.id.game_tvBtnPauseDescription).setVisibility(visibility);
        findViewById(R.id.game_tvBtnSettingsDescription).setVisibility(visibility);
    }

    private void updateTimerVisibility() {
        boolean showTimer = SoodexApp.getSpMgr().getBoolean("sp19", true);
        // Preference sp19, default true; INVISIBLE keeps the timer's layout space when hidden.
        int visibility = showTimer ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.game_sb_tvTimerLabel).setVisibility(visibility);
        findViewById(R.id.game_sb_layTimer).setVisibility(visibility);
    }

    private void restartActivity() {
        // Relaunches the same intent, so the level and mode extras come back unchanged.
        startActivity(getIntent());
        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
        finish();
    }

    private void resumeGame() {
        // Back to play: timers restart, every overlay is hidden, and input and top buttons are
        // enabled again.
        activeMode = 0;
        game.resumeTimer();
        gameTimer.start();
        findViewById(R.id.game_sudokuBoard).setVisibility(View.VISIBLE);
        findViewById(R.id.game_sudokuBoard).setEnabled(true);
        findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogRewarded).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.INVISIBLE);
        ((IMControlPanel) findViewById(R.id.input_methods)).setLocked(false);
        findViewById(R.id.game_layBtnPause).setEnabled(true);
        findViewById(R.id.game_layBtnSettings).setEnabled(true);
        findViewById(R.id.gameOver_layMain).setVisibility(View.GONE);
        updateStarsAndCoins();
    }

    private void handlePendingAction() {
        // Runs the action queued in pendingAction2 and clears it; 0 or an unknown value does
        // nothing.
        switch (pendingAction2) {
            case 1:
                resumeGame();
                break;
            case 2:
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
                break;
        }
        pendingAction2 = 0;
    }

    private void applySettings() {
        // Runs from onResume. A validation mode changed in settings applies to any unfinished
        // game: the board is revalidated, mistakes recounted and game over checked.
        gameState = game.getGameState();
        if (gameState != 2) {
            int setupMode = GameSetupMgr.getValidationMode();
            if (game.getValidationMode() != setupMode) {
                game.setValidationMode(setupMode);
                game.validateBoard();
                game.addBoardMistakes();
                game.checkGameOver();
            }
        }

        // Check if game is finished now
        if (game.getGameState() == 2) {
            // A finished game reopens the rewarded interstitial panel if that was up; otherwise
            // the game-over screen shows without sounds, rating or interstitial (flagsUpdate
            // false).
            if (activeMode == 4) {
                showRewardedInterstitialPanel();
            } else {
                showGameOver(0, false);
            }
        }

        // Apply board padding
        int padding = prefs.getInt("sp18", 0);
        rootView.setPadding(padding, padding, padding, padding);

        // Update Board Highlighting
        if (game.getValidationMode() == 3
                && !game.isCompleted())
            board.setHighlightWrongVals(false);
        else
            board.setHighlightWrongVals(true);

        // do redraw the whole control panel
        if (SoodexApp.getSpMgr().getBoolean("sp22a", false)) {
            SoodexApp.getSpMgr().remove("sp22a");
            setupControlPanel();
        }

        // Update Numpad options
        numpad.setNeedsRefresh(true);
        numpad.setSortedLayout(prefs.getBoolean("sp22", false));
        numpad.setShadeNumbers(prefs.getBoolean("sp23", true));
        numpad.setShowArrows(prefs.getBoolean("sp17", false));

        // Update SingleNumberInput options
        singleNumberInput.setNeedsRefresh(true);
        singleNumberInput.setShadeNumbers(prefs.getBoolean("sp23", true));
        singleNumberInput.setShowArrows(prefs.getBoolean("sp17", false));

        // Update ControlPanel
        controlPanel.update();
        // Saved state is restored after update() so the selected input method survives the
        // rebuild.
        controlPanelPersister.restoreState(controlPanel);

        // Update the remaining Views
        updateTimeViews();
        updateStarsAndCoins();
        updateDescriptionVisibility();
        updateTimerVisibility();
        updateSettingsIcon();
    }

    private void onRewardedAdFailed(int errCode, String errMsg) {
        // The failure count rises on every failure and is reset only by a successful load; it sets
        // the backoff and, in loadRewarded, the switch to the backfill unit.
        adRetryCount2++;
        rewardedAd = null;
        maxRewardedAd = null;
        adState = 0;
        AdsMgr.setRewardedLoaded(false);
        try {
            // The ad lock is removed and the watch buttons re-enabled with a retry text so the
            // player can ask again.
            findViewById(R.id.game_AdLocking).setVisibility(View.GONE);
            findViewById(R.id.gameSB_ivBtnWatchAd).setEnabled(true);
            findViewById(R.id.gameSB_ivBtnWatchAd2).setEnabled(true);
            findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd)).setText(getString(R.string.errmsg_rewarded_noAds_retry));
            findViewById(R.id.gameOver_Map_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnWatchAd)).setText(getString(R.string.errmsg_rewarded_noAds_retry));
            if (!CoinMgr.isUnlimited()) {
                GameHintDialog ghd = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                // Status -1 tells an open hint dialog that no ad is available.
                if (ghd != null) ghd.setAdStatus(-1);
            }
            if (adRequested) {
                // A user-requested load reports its failure by toast only while the board is
                // hidden; e.g. code 2 gives the network message and 25 the no-ads message with
                // "(25)".
                if (board.getVisibility() != View.VISIBLE) {
                    String errStr;
                    switch (errCode) {
                        case 2:
                            errStr = getString(R.string.errmsg_network_error);
                            break;
                        case 3:
                        case 9:
                            errStr = getString(R.string.errmsg_rewarded_noAds);
                            break;
                        case 25:
                            errStr = getString(R.string.errmsg_rewarded_noAds) + " (" + errCode + ")";
                            break;
                        case 1:
                        case 8:
                        case 10:
                            SoodexApp.logException(new Exception("Rewarded Ads Error Code: " + errCode + " Description:" + errMsg));
                            errStr = getString(R.string.GO_noVideo) + " (" + errCode + ")";
                            break;
                        default:
                            errStr = getString(R.string.GO_noVideo) + " (" + errCode + ")";
                            break;
                    }
                    // Placement 0 gets no toast.
                    if ((Integer.valueOf(adPlacement)) > 0) {
                        showToast(MainActivity.MsgType.ERROR, errStr);
                    }
                }
            } else {
                // A background load retries while resumed and under AdsMgr.rewardedRetryLimit; the
                // third failure waits 2^3 = 8 s and the cap is 2^6 = 64 s.
                if (!adsPaused && adRetryCount2 <= AdsMgr.rewardedRetryLimit) {
                    // Exponential backoff, capped at 2^6 seconds
                    long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2.0, Math.min(6, adRetryCount2)));
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRewardedVideo(true);
                        }
                    }, retryDelay);
                }
            }
        } catch (Exception e) {
        }
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdFailedToLoad Attempt #" + String.valueOf(adRetryCount2) + " ErrorCode: " + errCode + " ErrorMsg: " + errMsg);
    }

    private void onRewardedAdLoaded() {
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdLoaded!!");
        // A success clears the retry count and the pending expiry reload, and records the load
        // time.
        adRetryCount2 = 0;
        adLoadedTime = System.currentTimeMillis();
        adState = 2;
        removeHandlerCallbacks(adReloadRunnable);
        AdsMgr.setRewardedLoaded(true);
        if (findViewById(R.id.gameDR_tvBtnWatchAd) != null) {
            findViewById(R.id.game_AdLocking).setVisibility(View.GONE);
            findViewById(R.id.gameSB_ivBtnWatchAd).setEnabled(true);
            findViewById(R.id.gameSB_ivBtnWatchAd2).setEnabled(true);
            findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd)).setText(getString(R.string.GO_free));
            findViewById(R.id.gameOver_Map_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnWatchAd)).setText(getString(R.string.GO_free));
            if (!CoinMgr.isUnlimited()) {
                GameHintDialog ghd = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                // Status 2 tells an open hint dialog that an ad is ready.
                if (ghd != null) ghd.setAdStatus(2);
            }
            // Shows the status-bar prompt only if a mistake armed it (rewardState 1).
            showWatchAdPrompt();
        }

        try {
            // If the player asked for this ad and the activity is resumed, it is shown now;
            // outcome 0 keeps the reward type stored by the click, and the expiry timer is
            // skipped.
            if (adRequested && !adsPaused) {
                adRequested = false;
                SoodexApp.getSoundMgr().setPausedForAd(this, true);
                handleRewardOutcome(0);
                return;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        // Otherwise the ad is dropped and reloaded after FirebaseMgr.getRewardedAdTimeInMemory()
        // seconds.
        getHandler().postDelayed(adReloadRunnable, FirebaseMgr.getRewardedAdTimeInMemory() * 1000L);
    }

    private void showAutoCompleteButton() {
        // Runs once per activity; later calls do nothing because autoCompleteEnabled stays set.
        if (!autoCompleteEnabled) {
            autoCompleteEnabled = true;
            View btnView = findViewById(R.id.game_layBtnAutoComplete);
            btnView.setEnabled(true);
            // Preference sp17b off hides the button label, as it does for the other buttons.
            if (!SoodexApp.getSpMgr().getBoolean("sp17b", true)) {
                btnView.findViewById(R.id.game_tvBtnAutoComplete).setVisibility(View.GONE);
            }
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.ani_right_in);
            anim.setDuration(800L);
            btnView.startAnimation(anim);
            btnView.setVisibility(View.VISIBLE);
            TutorialMgr.Tutorial tutorial = TutorialMgr.Tutorial.AUTO_COMPLETE;
            // Auto-complete fires by itself only after its tutorial is done and auto-complete is
            // on. Otherwise the tutorial is shown first.
            if (!TutorialMgr.shouldShowTutorial(tutorial)) {
                if (GameSetupMgr.isAutoCompleteEnabled())
                    new Handler().postDelayed(autoCompleteRunnable, 4000L);
            } else {
                showTutorial(tutorial);
            }
        }
    }

    private void pauseGame() {
        // Pausing stops both timers, hides the board, shows the pause dialog and locks input and
        // the top buttons.
        activeMode = 1;
        game.pauseTimer();
        gameTimer.stop();

        // total is size squared and remainingCells the empty cells; e.g. a 9x9 puzzle with 30
        // givens and 51 filled cells has 30 left.
        int total = game.getPuzzle().getSize() * game.getPuzzle().getSize();
        int remainingCells = total - game.getPuzzle().getFilledCellCount();

        // Progress is the share of non-given cells filled: for 30 left of 51, round((1 - 30/51) x
        // 100) = 41.
        int curProgress = Math.round((1.0F - (float) remainingCells / (float) (total - game.getPuzzle().getGivenCount())) * 100.0F);

        ((TextView_Soodex) findViewById(R.id.gameDP_tvProgress)).setText(String.valueOf(remainingCells));

        findViewById(R.id.game_sudokuBoard).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogPause).setVisibility(View.VISIBLE);
        findViewById(R.id.game_dialogRewarded).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.INVISIBLE);
        ((IMControlPanel) findViewById(R.id.input_methods)).setLocked(true);
        findViewById(R.id.game_layBtnPause).setEnabled(false);
        findViewById(R.id.game_layBtnSettings).setEnabled(false);

        ValueAnimator animator = new ValueAnimator();
        // The arc counts up from 0 to the progress over 600 ms, while the text shows the count of
        // empty cells.
        animator.setObjectValues(0, curProgress);
        animator.setDuration(600L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                try {
                    ArcProgress_Soodex progress = findViewById(R.id.gameDP_arcProgress);
                    int userProgress = Integer.valueOf(animation.getAnimatedValue().toString());
                    progress.setProgress(userProgress);
                } catch (Exception e) {
                    // Any update error stops the animation and removes its listener.
                    if (animator != null) {
                        animator.removeAllUpdateListeners();
                        animator.end();
                    }
                }
            }
        });
        animator.start();
    }

    private void showRewardedDialog() {
        // The rewarded dialog pauses like the pause screen and makes sure an ad is loading or its
        // button is enabled.
        activeMode = 2;
        game.pauseTimer();
        gameTimer.stop();
        findViewById(R.id.game_sudokuBoard).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogPause).setVisibility(View.INVISIBLE);
        findViewById(R.id.game_dialogRewarded).setVisibility(View.VISIBLE);
        findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.INVISIBLE);
        ((IMControlPanel) findViewById(R.id.input_methods)).setLocked(true);
        findViewById(R.id.game_layBtnPause).setEnabled(false);
        findViewById(R.id.game_layBtnSettings).setEnabled(false);
        // Only an AdMob ad counts here; without one a load is started unless one is already
        // running.
        if (rewardedAd == null) {
            loadRewardedVideo(false);
        } else {
            findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd)).setText(getString(R.string.GO_free));
        }
    }
	GameHintDialog.GameHintDialog_Callbacks hintCallbacks;
	private int screenState;
	private int currentProgress;
	/** Whether the settings icon still shows the new goodie badge */
	private boolean newSettingsGoodie;
	private long lastTimestamp;

	/**
	 * Shows game over screen
	 *
	 * @param gameResult  result of the finished game
	 * @param flagsUpdate should sounds, rating and interstitial be triggered?
	 */
	private void showGameOver(int gameResult, boolean flagsUpdate) {
		int gameMode = GameModeMgr.getSavedGameMode();
		// Both the win and loss paths start from the map buttons and hide the extra-chance, buy
		// and watch buttons.
		screenState = 3;
		// Map Mode Buttons
		rootView.findViewById(R.id.gameOver_Map_groupBtnMap).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.gameOver_Map_tvExtraChance).setVisibility(View.GONE);
		rootView.findViewById(R.id.gameOver_Map_groupBtnBuyStar).setVisibility(View.GONE);
		rootView.findViewById(R.id.gameOver_Map_groupBtnWatchAd).setVisibility(View.GONE);
		// Quick Mode Buttons
		rootView.findViewById(R.id.gameOver_QuickGame_groupBtns).setVisibility(View.GONE);
		// Interstitial layout
		rootView.findViewById(R.id.game_dialogRewardedInterstitial).setVisibility(View.GONE);
		// Three or more mistakes lose, except in quick game mode 2, which always ends as a win
		// here.
		if (game.getMistakes() >= 3 && gameMode != 2) {
			((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTitle)).setText(R.string.GO_title_lost);
			if (flagsUpdate) {
				SoodexApp.getSoundMgr().playLose();
			}
			rootView.findViewById(R.id.gameOver_Map_tvExtraChance).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.gameOver_Map_groupBtnBuyStar).setVisibility(View.VISIBLE);
			// Premium users get no watch-ad button on a loss.
			if(!UserMgr.isPremium()){
				rootView.findViewById(R.id.gameOver_Map_groupBtnWatchAd).setVisibility(View.VISIBLE);
			}
		} else {
			((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTitle)).setText(game.getGameOverMessage());
			if (flagsUpdate) {
				// showIfNeeded returns true when it showed the rate dialog, and then the
				// interstitial is skipped.
				if (!AppRateDialog.showIfNeeded(this)) {
					showInterstitial();
				}
				SoodexApp.getSoundMgr().playWin();
			}
			// Quick game mode swaps the map button for its own button group.
			if (gameMode == 2) {
				rootView.findViewById(R.id.gameOver_Map_groupBtnMap).setVisibility(View.GONE);
				rootView.findViewById(R.id.gameOver_QuickGame_groupBtns).setVisibility(View.VISIBLE);
			}
		}
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvRestartDesc)).setText(getString(R.string.GO_restartScore).replace("%d", String.valueOf(game.getLastMoveIndex())));
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvErrorDesc)).setText(getString(R.string.GO_errors).replace("%d", String.valueOf(game.getMistakes())));
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScore)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvSolved)).setText("");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvRestart)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTimeScore)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvErrors)).setText("0");
		((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScore)).setText("0");
		// The coins row shows outside events when coins are unlimited, or for premium users with a
		// positive sp_sg001 value.
		if (gameMode != 4 && 
		    (CoinMgr.isUnlimited() || 
			(!CoinMgr.isUnlimited() && 
			UserMgr.isPremium() && 
			SoodexApp.getSpMgr().getInt("sp_sg001", 0) > 0))) {
			// Show number of coins in the last click
			((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvLastCoins)).setText("0");
			rootView.findViewById(R.id.gameOver_tvLastCoins).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.gameOver_ivLastCoins).setVisibility(View.VISIBLE);
		}

		final View layMain = rootView.findViewById(R.id.gameOver_layMain);
		// The overlay takes every click itself, so taps cannot reach the board underneath.
		layMain.setVisibility(View.VISIBLE);
		// Swallow clicks so they don't reach the board underneath
		layMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		// Animate GameOver screen
		animateGameOverScreen();
		// The game-over rewarded impression is logged only when the watch button is actually
		// visible.
		if (findViewById(R.id.gameOver_Map_groupBtnWatchAd).getVisibility() == View.VISIBLE) {
			FirebaseMgr.logEvent("rwd_2_visible" + (!SoodexApp.isNetworkAvailable() ? "_noin" : ""), null);
		}
	}

	/**
	 * Handle click in settings button
	 */
	private void openSettings() {
		// Request code 9600 is handled in onActivityResult, which recreates the activity when the
		// theme changed.
		Intent settings = new Intent(this, GameSetupActivity.class);
		// Bring an existing settings screen to the front instead of stacking a new one
		settings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Wait for result from game Settings activity
		startActivityForResult(settings, 9600);
		try {
			// Opening settings clears the goodie badge for good: the flag and its preference
			// spupg175 are removed and the normal icon is restored.
			if (newSettingsGoodie) {
				newSettingsGoodie = false;
				SoodexApp.getSpMgr().remove("spupg175");
				TypedValue typedValue = new TypedValue();
				getTheme().resolveAttribute(R.attr.statusBar_settings_icon, typedValue, true);
				final ImageView ivBtnSettingsIcon = (ImageView) findViewById(R.id.game_ivBtnSettingsIcon);
				ivBtnSettingsIcon.setImageResource(typedValue.resourceId);
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Shows hint dialog, and executes selected hint method
	 */
	private void showHintDialog() {
		// With unlimited coins a plain Dialog lists every hint with its price; otherwise
		// GameHintDialog is used, which can offer a rewarded ad.
		if (CoinMgr.isUnlimited()) {
			// Coin Mode Hint Dialog
			final Dialog dialog = new Dialog(this);
			try {
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.getWindow().setWindowAnimations(R.style.dialog_animation_in);
				dialog.setContentView(R.layout.dialog_game_hint);
			} catch (Exception e) {
				SoodexApp.logException(e);
				return;
			}
			// Reset for each new dialog; the first hint button clicked sets it, so a second click
			// has no effect.
			hintBusy = false;
			int coins = UserMgr.getCoins();
			int level = game.getLevel();
			// Random and selected-cell prices are scaled by the score multiplier and truncated;
			// e.g. a base price of 7 at multiplier 1.5 costs 10.
			int randomPrice = (int) (LevelMgr.getRandomHintPrice(level) * game.getScoreMultiplier());
			int selectedPrice = (int) (LevelMgr.getSelectedHintPrice(level) * game.getScoreMultiplier());
			int notesPrice = LevelMgr.getNotesHintPrice(level);
			int highlightNotesPrice = LevelMgr.getHighlightPrice(level, 0);
			int rowColPrice = LevelMgr.getHighlightPrice(level, 2);
			int equalSelectedPrice = LevelMgr.getHighlightPrice(level, 1);
			LinearLayout btnRandom = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnHintRandom);
			LinearLayout btnSelected = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnHintSelected);
			LinearLayout btnNotes = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnHintNotes);
			LinearLayout btnHighlightNotes = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnNotes);
			LinearLayout btnRowCol = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnRowCol);
			LinearLayout btnEqualSelected = (LinearLayout) dialog.findViewById(R.id.gameHint_layBtnEqualSelected);
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvCoins)).setText(String.valueOf(coins));
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvRandomPrice)).setText(String.valueOf(randomPrice));
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvSelectedPrice)).setText(String.valueOf(selectedPrice));
			((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvNotesPrice)).setText(String.valueOf(notesPrice));
			// Level hints with no price are not offered
			if (highlightNotesPrice > 0) {
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightNotesPrice)).setText(String.valueOf(highlightNotesPrice));
			} else {
				btnHighlightNotes.setVisibility(View.GONE);
			}
			if (rowColPrice > 0) {
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightRowColPrice)).setText(String.valueOf(rowColPrice));
			} else {
				btnRowCol.setVisibility(View.GONE);
			}
			if (equalSelectedPrice > 0) {
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvEqualSelectedPrice)).setText(String.valueOf(equalSelectedPrice));
			} else {
				btnEqualSelected.setVisibility(View.GONE);
			}
			// With no level hint priced, their section header is hidden as well.
			if (highlightNotesPrice + rowColPrice + equalSelectedPrice == 0) {
				dialog.findViewById(R.id.gameHint_tvLevelHints).setVisibility(View.GONE);
			}
			// An unaffordable hint is disabled and its price turns red; affordable ones carry
			// their price in the tag for the click.
			if (coins < randomPrice) {
				btnRandom.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvRandomPrice)).setTextColor(Color.RED);
			} else {
				btnRandom.setTag(Integer.valueOf(randomPrice));
				btnRandom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							// giveHint with a null cell picks a random cell; a null result means
							// no hint was given, and only the status is refreshed.
							Cell cell = game.giveHint(null, Integer.parseInt(v.getTag().toString()));
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								refreshAfterHint();
							}
							refreshStatusAndInputLimits();
						}
					}
				});
			}
			if (coins < selectedPrice) {
				btnSelected.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvSelectedPrice)).setTextColor(Color.RED);
			} else if (board.getSelectedCell() != null && board.getSelectedCell().isEditable()) {
				dialog.findViewById(R.id.gameHint_tvNoSelectedCell).setVisibility(View.GONE);
				btnSelected.setTag(Integer.valueOf(selectedPrice));
				btnSelected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							Cell cell = game.giveHint(board.getSelectedCell(), Integer.valueOf(v.getTag().toString()));
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								refreshAfterHint();
							}
							refreshStatusAndInputLimits();
						}
					}
				});
			} else {
				dialog.findViewById(R.id.gameHint_tvNoSelectedCell).setVisibility(View.VISIBLE);
				btnSelected.setEnabled(false);
			}
			if (coins < notesPrice) {
				btnNotes.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvNotesPrice)).setTextColor(Color.RED);
			} else {
				btnNotes.setTag(Integer.valueOf(notesPrice));
				btnNotes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							// showPossibleNotes returns true when it charged and showed the notes.
							if (game.showPossibleNotes(Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							refreshStatusAndInputLimits();
						}
					}
				});
			}
			// Flags 0, 1 and 2 are the highlight, equal-selected and row/column hints; one already
			// bought cannot be bought again.
			if (game.isFlagSet(0)) {
				btnHighlightNotes.setEnabled(false);
			} else if (coins < highlightNotesPrice) {
				btnHighlightNotes.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightNotesPrice)).setTextColor(Color.RED);
			} else {
				btnHighlightNotes.setTag(Integer.valueOf(highlightNotesPrice));
				btnHighlightNotes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.setFlag(0, Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							refreshStatusAndInputLimits();
						}
					}
				});
			}
			if (game.isFlagSet(1)) {
				btnEqualSelected.setEnabled(false);
			} else if (coins < equalSelectedPrice) {
				btnEqualSelected.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvEqualSelectedPrice)).setTextColor(Color.RED);
			} else {
				btnEqualSelected.setTag(Integer.valueOf(equalSelectedPrice));
				btnEqualSelected.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.setFlag(1, Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							refreshStatusAndInputLimits();
						}
					}
				});
			}
			if (game.isFlagSet(2)) {
				btnRowCol.setEnabled(false);
			} else if (coins < rowColPrice) {
				btnRowCol.setEnabled(false);
				((TextView_Soodex) dialog.findViewById(R.id.gameHint_tvHiglightRowColPrice)).setTextColor(Color.RED);
			} else {
				btnRowCol.setTag(Integer.valueOf(rowColPrice));
				btnRowCol.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						if (!hintBusy) {
							hintBusy = true;
							if (game.setFlag(2, Integer.valueOf(v.getTag().toString()))) {
								SoodexApp.getSoundMgr().playHint();
							}
							refreshStatusAndInputLimits();
						}
					}
				});
			}
			((Button_Soodex) dialog.findViewById(R.id.gameHint_ivBtnClose)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					dialog.dismiss();
				}
			});
			dialog.show();
		} else {
			// Regular Mode Hint Dialog
			hintDialog = new GameHintDialog();
			hintCallbacks = new GameHintDialog.GameHintDialog_Callbacks() {
				@Override
				public void onClosed() {
					refreshStatusAndInputLimits();
				}

				@Override
				public void onWatchAd() {
					// Placement 6 with outcome 2 stores the map reward type, so the watched ad
					// grants the map reward.
					adPlacement = "6";
					handleRewardOutcome(2);
					if(rewardedAd != null) {
						FirebaseMgr.logEvent("sdx_rwd_6_optin_ok", null);
					} else {
						FirebaseMgr.logEvent("sdx_rwd_6_optin" + (!SoodexApp.isNetworkAvailable() ? "_noin" : "_noad"), null);
					}
				}

				@Override
				public void onHintChosen(int type, int value) {
					Cell cell;
					switch (type) {
						// Types: 2 possible notes, 1 selected cell, 0 random cell. The dialog
						// closes only when a hint was applied, except for notes.
						case 2: // Show possible values only
							if (game.showPossibleNotes(value)) {
								SoodexApp.getSoundMgr().playHint();
								FirebaseMgr.logEvent("hint_notes", null);
							}
							hintDialog.dismiss();
							break;
						case 1: // Hint in the selected cell
							cell = game.giveHint(board.getSelectedCell(), value);
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								FirebaseMgr.logEvent("hint_selected", null);
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								hintDialog.dismiss();
							}
							break;
						case 0: // Random Hint
							cell = game.giveHint(null, value);
							if (cell != null) {
								SoodexApp.getSoundMgr().playHint();
								FirebaseMgr.logEvent("hint_random", null);
								if (controlPanel.getActiveMethodIndex() == 0) {
									board.setSelectedCell(cell);
								}
								hintDialog.dismiss();
							} else { // No cell available
								// A random hint with no cell left checks for game over, and the
								// dialog stays open.
								game.checkGameOver();
							}
							break;
					}
				}
			};
			// Here the selected-cell hint needs an empty selected cell (value 0).
			hintDialog.setSelectedCellAvailable(board.getSelectedCell() != null && board.getSelectedCell().getValue() == 0);
			// Status 2 means an AdMob rewarded ad is ready; the load paths later push 1, 2, -1 or
			// 3 as the ad changes.
			if(rewardedAd != null){ // A rewarded ad is ready to be watched
				hintDialog.setAdStatus(2);
			} else {
				hintDialog.setAdStatus(0);
			}
			hintDialog.setCallbacks(hintCallbacks);
			showDialog(hintDialog, "css.g_GHD", false, true);
		}
	}

    /**
     * Countdown start value: six ticks of 800 ms before the rewarded interstitial shows.
     */
    private static final int COUNT_DOWN_COUNTER = 6;
    private boolean isDailyChallenge;

    private boolean flagW;
    private int validationStage;
    private AdView adView;
    private boolean showInterstitial() {
        // False means no interstitial applies: premium or subscribed, too few wins, or AdsMgr says
        // not now. The caller must then run the queued action itself.
        if(UserMgr.isPremium() || UserMgr.isSubscribed() || UserStatsMgr.getWinCount(-1) < FirebaseMgr.getInterstitialMinPlayed() || !AdsMgr.shouldShowInterstitial())
            return false;

        if (!AdsMgr.isMaxMediation()) {
            // With the unified setting the shared cached ad is used and then cleared from the
            // cache, so it is not shown twice.
            if(FirebaseMgr.isInterstitialUnified() )
                interstitialAd = AdsMgr.getCachedInterstitial() ;
            if (interstitialAd != null) {
                // A held AdMob ad is shown only while resumed; the callback later runs the queued
                // action.
                if(adsPaused == false) {
                    interstitialFailed = false;
                    interstitialAd.setFullScreenContentCallback(interstitialAdCallback);
                    SoodexApp.getSoundMgr().setPausedForAd(this, true);
                    interstitialAd.show(this);

                    if(FirebaseMgr.isInterstitialUnified() )
                        AdsMgr.clearInterstitial();
                }
            } else {
                // Without an ad, a load is started for next time before falling back.
                FirebaseMgr.logEvent("game_ad_int_show" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
                interstitialFailed = false;
                maybeLoadInterstitial();

                // The fallback hands over to the pending action only when online and either the
                // player has few solved games or interstitialFailCount is below 6. Every other case, offline
                // included, launches the own ad.
                if(SoodexApp.isNetworkAvailable() && (UserStatsMgr.getWinCount(-1) < FirebaseMgr.getOwnAdsMinPlayed() || interstitialFailCount < 6)) {
                    handlePendingAction();
                } else {// alternate ad
                    SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
                    resultLauncher.launch(AdsMgr.buildOwnAdIntent(this));
                    FirebaseMgr.logEvent("game_ad_int_own_ad", null);
                }
            }
        } else {
            // MAX shows only a ready ad; otherwise it uses the same fallback as AdMob.
            if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
                SoodexApp.getSoundMgr().setPausedForAd(this, true);
                maxInterstitialAd.showAd();
            } else {
                FirebaseMgr.logEvent("game_ad_intmax_show" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
                if(SoodexApp.isNetworkAvailable() && (UserStatsMgr.getWinCount(-1) < FirebaseMgr.getOwnAdsMinPlayed() || interstitialFailCount < 6)) {
                    handlePendingAction();

                } else {// alternate ad
                    SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
                    resultLauncher.launch(AdsMgr.buildOwnAdIntent(this));
                    FirebaseMgr.logEvent("game_ad_intmax_own_ad", null);
                }
            }

        }

        // True means the action is in the hands of an ad, the own-ad screen or handlePendingAction
        // already called here.
        return true;
    }
    private void updateOwnAdBanner(boolean flagOn){
        // Shown only to players with more wins than FirebaseMgr.getOwnAdsMinPlayed(); the view and
        // its click handler are set up at most once per 60 s.
        if(flagOn) {
            if (UserStatsMgr.getWinCount(-1) <= FirebaseMgr.getOwnAdsMinPlayed()) return;
            if (System.currentTimeMillis() - (60 * 1000) > startTime) {
                startTime = System.currentTimeMillis();

                if (findViewById(R.id.game_bannerSoodex) != null) {
                    findViewById(R.id.game_bannerSoodex).setVisibility(View.VISIBLE);
                    findViewById(R.id.game_bannerSoodex).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The banner view reports which game it shows; that game's package
                            // builds the store link.
                            int origGameId = ((BannerView_Soodex) view).getGameOrdinal();
                            GamesSoodex MG = null;
                            try {
                                MG = new GamesSoodex(GameActivity.this, GamesSoodex.fromOrdinal(origGameId), SoodexApp.getGameIdEnum());//get a gameController with the original request game
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                return;
                            }

                            SoodexApp.getSoundMgr().playClickSound();
                            String tempURI = "";

                            try {
                                String lang = null;
                                try {
                                    // A failing language lookup falls back to "na", so the link is
                                    // still built.
                                    lang = LanguageMgr.getLanguageCode(GameActivity.this);
                                } catch (Exception e) {
                                    SoodexApp.logException(e);
                                    lang = "na";
                                }
                                tempURI = getString(R.string.MG_googlePlay_URI, MG.getData(GamesSoodex.DataField.PACKAGE)
                                        , "sdx_" + getString(R.string.MG_source)
                                        , AdsMgr.getReferrerTag()
                                        , getString(R.string.MG_source) + "_" + lang);

                                // open market
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(tempURI));
                                // The link is sent to the store app first; if that fails, to any
                                // app that handles it.
                                intent.setPackage("com.android.vending");
                                startActivity(intent);
                            } catch (Exception e) {
                                // on error open the link in any app that handles it
                                try {
                                    if (tempURI != null && tempURI.length() > 0) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tempURI)));
                                    } else
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
                                } catch (Exception e1) {
                                    SoodexApp.reportException(e1, tempURI);
                                }
                            }

                            FirebaseMgr.logEvent("ownAds_banner_click_g" + MG.getImageKey(), null);
                        }
                    });
                }
            }
            FirebaseMgr.logEvent("ownAds_banner", null);
        }else {
            // Off hides the own banner and drops its click handler.
            if (overlayView != null){
                overlayView.setOnClickListener(null);
                overlayView.setVisibility(View.GONE);
            }
        }
    }
    private void handleRewardOutcome(int outcome) {
        // Only outcomes 1 and 2 are stored under rewardTypePrefKey; other values leave the preference as it
        // was.
        if (outcome == 1 || outcome == 2)
            SoodexApp.getSpMgr().putInt(rewardTypePrefKey, outcome);

        // A rewarded ad is already loaded: mark it available instead of requesting a new one.
        if ((rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady()))) {
            // adState 3 means an ad is already on screen, so a second tap falls through to a new
            // load.
            if(adState != 3){
                adState = 3;
                // rewardState 0 keeps the status-bar prompt from showing while the ad plays.
                rewardState = 0;
                SoodexApp.getSoundMgr().setPausedForAd(this, true);
                if (rewardedAd != null) {
                    rewardedAd.setFullScreenContentCallback(rewardedAdCallback);
                    rewardedAd.show(this, rewardListener);
                } else {
                    maxRewardedAd.showAd();
                }
                if (!CoinMgr.isUnlimited()) {
                    GameHintDialog dialogGH = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                    if (dialogGH != null) {
                        // Status 3 tells an open hint dialog that the ad is playing.
                        dialogGH.setAdStatus(3);
                    }
                }
                return;
            }
        }

        // Only preserve state 1; otherwise reset to 0 before requesting ads.
        if (adState != 1){
            // A load already in flight (state 1) is left alone so loadRewardedVideo(false) does
            // not restart it.
            adState = 0;
        }
        // adRequested makes onRewardedAdLoaded show the ad right away and makes failures toast;
        // the lock view blocks input until then.
        adRequested = true;
        this.pauseGame();
        findViewById(R.id.game_AdLocking).setVisibility(View.VISIBLE);
        loadRewardedVideo(false);
    }
    private void showRewardedInterstitialPanel() {
        // activeMode 4 lets onResume and applySettings reopen this panel.
        activeMode = 4;

        findViewById(R.id.game_sudokuBoard).setVisibility(View.VISIBLE);
        // The solved board stays visible but read-only behind the panel.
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
        // State 0 starts a load, 1 shows the loading text, and 2 or higher starts the countdown
        // when an ad is held, otherwise reloads.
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

        FirebaseMgr.logEvent("rwd_5_visible" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
    }
    private void showWatchAdPrompt() {
        // The prompt runs only from reward state 1. Moving to state 2 keeps it from showing
        // twice.
        if (rewardState != 1) return;

        rewardState = 2;

        findViewById(R.id.gameSB_layValidationWarning).setVisibility(View.GONE);
        findViewById(R.id.gameSB_tvValidationWarningArrow).setVisibility(View.GONE);

        // The prompt slides in over 1500 ms and, after 6000 ms, slides out over 2500 ms if still
        // visible.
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
                                    // After the prompt hides with mistakes on the board, the small
                                    // buy-star button (and the watch button for non-subscribers)
                                    // takes the error label's place.
                                    if (game.getMistakes() > 0) {
                                        GameActivity.this.findViewById(R.id.gameSB_ivBtnBuyStar2).setVisibility(View.VISIBLE);
                                        if (!UserMgr.isSubscribed()) {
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
        new Handler().postDelayed(hide, 6000);

        FirebaseMgr.logEvent("rwd_3_visible" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
        // Later rewarded clicks are attributed to the status bar.
        AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.STATUS_BAR);
    }
    private void showValidationWarning() {
        // Shown for a new game played with a validation mode other than 1; tapping it hides it and
        // opens settings.
        try {
            ConstraintLayout layout =
                    findViewById(R.id.gameSB_layValidationWarning);

            Animation fadeIn = AnimationUtils.loadAnimation(  this, R.anim.ani_top_in);
            fadeIn.setDuration(1500);

            layout.setVisibility(View.VISIBLE);
            layout.startAnimation(fadeIn);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SoodexApp.getSoundMgr().playClickSound();
                    GameActivity.this.findViewById(R.id.gameSB_layValidationWarning).setVisibility(View.GONE);
                    GameActivity.this.findViewById(R.id.gameSB_tvValidationWarningArrow).setVisibility(View.GONE);
                    openSettings();
                }
            });


            // ---- Arrow Animation ----
            getHandler().postDelayed(new Runnable() {
                // The arrow starts bouncing once the 1500 ms fade-in has finished.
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
                // After 8 s a still-visible warning fades out over 1500 ms, the arrow disappearing
                // as the fade starts.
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

        // Runs only when no countdown is active, so repeated calls do not restart or speed it up.
        if (countdownTicks == 0) {
            ((TextView_Soodex) rootView.findViewById(R.id.gameDRI_tvCountdownDescription)).setText(getString(R.string.GDRI_countdownDescription));
            countdownTicks = COUNT_DOWN_COUNTER;
            if (countdownHandler == null)
                countdownHandler = new Handler();

            // The first run is posted at once, so 5 shows immediately.
            countdownHandler.post(countdownRunnable);
        }
    }
    /**
     * Called on every AdMob or MAX banner load failure: drops the views, counts the failure and
     * schedules another showBanner.
     */
    private void resetBannerAd(int errorCode, String errorMessage) {
        // Clear AdMob
        if (adView != null) adView = null;

        // Clear MaxAdView
        if (maxAdView != null) {
            maxAdView.destroy();
            maxAdView = null;
        }

        // Count the failed attempt
        AdsMgr.increaseBannerFailCount();

        // An error code of 1 together with a landscape banner orientation sets bannerRetry; a successful load clears it.
        if (errorCode == 1 && bannerOrientation == Configuration.ORIENTATION_LANDSCAPE) bannerRetry = true;

        // Exponential backoff
        if (!adsPaused) {
            // Waits 2^min(6, failCount) seconds: the first failure 2 s, the fourth 16 s, the sixth
            // and later 64 s; nothing is scheduled while paused.
            long backoffMs = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, AdsMgr.getBannerFailCount())));
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBanner();
                }
            }, backoffMs);
        }
        // When offline or after more than 6 failures, the own banner shows in place of the ad.
        if(!SoodexApp.isNetworkAvailable() || AdsMgr.getBannerFailCount()>6) updateOwnAdBanner(true);// after many failures or when offline, show own ad banner

    }

    private void updateInputLimits() {
        try {
            // Only quick game mode with unlimited coins limits input; the limit is the level
            // factor times the score multiplier, truncated, e.g. 2.5 x 3 gives 7.
            if (CoinMgr.isUnlimited()) {
                if (GameModeMgr.getSavedGameMode() == 2) {
                    int remaining = (int) (LevelMgr.getLevelFactor(game.getLevel()) * game.getScoreMultiplier());

                    numpad.setRemaining(remaining);
                    singleNumberInput.setRemaining(remaining);

                }

            }
        } catch (Exception exception) {
            SoodexApp.logException(exception);
        }
    }

    private void onBannerLoaded() {
        // heightPx stays 0 unless the AdMob view reports a size; MAX banners never fail the height
        // check.
        int heightPx = 0;
        AdsMgr.resetBannerFailCount();
        bannerRetry = false;
        String info = "N/A";

        try {

            // A real banner hides the own banner.
            updateOwnAdBanner(false);

            // Gather banner info
            info = "MaxHeight:" + String.valueOf(maxBannerHeight) + "px\nRequested: " + bannerSizeText;

            int h;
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
            SoodexApp.reportException(e, info);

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

            SoodexApp.reportException(new Throwable("Banner Height out of bounds"), info);
            return;
        }

        // Success
        UserMgr.setBannerStatus(1);
        SoodexApp.getSpMgr().putInt("spga_05481", bannerWidth);
    }
    private ClipDrawable clipDrawable;
    private float[] trophyProgress;



    //General methods-----------------------------------------------------------------------------------------------------------------------------
    private void updateStarsAndCoins() {

        try {

            //Stars
            final int stars = game.getMistakes();
            // A value of -1 skips the stars entirely. Star 3 goes dark once getMistakes() is above 0, star 2
            // above 1 and star 1 above 2; with getMistakes() at 2, only star 1 stays lit.
            if (stars != -1) {

                // With no mistakes the small buy and watch buttons give way to the error label
                // again.
                if (stars == 0) {
                    findViewById(R.id.gameSB_ivBtnWatchAd2).setVisibility(View.GONE);
                    findViewById(R.id.gameSB_ivBtnBuyStar2).setVisibility(View.GONE);
                    findViewById(R.id.game_sb_tvErrorLabel).setVisibility(View.VISIBLE);
                }
                ImageView starView = findViewById(R.id.game_sb_ivStar3);
                if (null != starView) {
                    if (stars > 0) {
                        // A state change animates over 500 ms and flips the flag; an unchanged
                        // state just sets the image, so repeated calls animate only once.
                        if (defaultCounts[2] == 1) {
                            TransitionDrawable transition = buildStarDrawable(true);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[2] = 0;
                        } else {
                            starView.setImageDrawable(SoodexTools.getDrawable(this, R.drawable.ic_star_small_off));
                        }
                    } else if (stars == 0) {
                        if (defaultCounts[2] == 0) {
                            TransitionDrawable transition = buildStarDrawable(false);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[2] = 1;
                        } else {
                            starView.setImageDrawable(SoodexTools.getDrawable(this, R.drawable.ic_star_small));
                        }
                    }

                    starView = findViewById(R.id.game_sb_ivStar2);
                    // Same rule as star 3, tracked in defaultCounts[1]; this star is dark once getMistakes()
                    // reaches 2.
                    if (stars > 1) {
                        if (defaultCounts[1] == 1) {
                            TransitionDrawable transition = buildStarDrawable(true);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[1] = 0;
                        } else {
                            starView.setImageDrawable(SoodexTools.getDrawable(this, R.drawable.ic_star_small_off));
                        }
                    } else if (stars < 2) {
                        if (defaultCounts[1] == 0) {
                            TransitionDrawable transition = buildStarDrawable(false);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[1] = 1;
                        } else {
                            starView.setImageDrawable(SoodexTools.getDrawable(this, R.drawable.ic_star_small));
                        }
                    }

                    starView = findViewById(R.id.game_sb_ivStar1);
                    // Same rule again, tracked in defaultCounts[0]; this star is dark once getMistakes()
                    // reaches 3.
                    if (stars > 2) {
                        if (defaultCounts[0] == 1) {
                            TransitionDrawable transition = buildStarDrawable(true);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[0] = 0;
                        } else {
                            starView.setImageDrawable(SoodexTools.getDrawable(this, R.drawable.ic_star_small_off));
                        }
                    } else if (stars < 3) {
                        if (defaultCounts[0] == 0) {
                            TransitionDrawable transition = buildStarDrawable(false);
                            starView.setImageDrawable(transition);
                            transition.startTransition(500);
                            defaultCounts[0] = 1;
                        } else {
                            starView.setImageDrawable(SoodexTools.getDrawable(this, R.drawable.ic_star_small));
                        }
                    }
                }
            }

            //Coins
            if (null == findViewById(R.id.game_sb_tvCoins)) return;

            int currentCoins = 0;
            try {
                // The current value is parsed from the displayed text: a plain number with
                // unlimited coins, otherwise parseIdPrefix of the formatted text. A parse error
                // leaves 0.
                if (CoinMgr.isUnlimited()) currentCoins = Integer.parseInt(((TextView_Soodex) findViewById(R.id.game_sb_tvCoins)).getText().toString());
                else currentCoins = SoodexApp.parseIdPrefix(((TextView_Soodex) findViewById(R.id.game_sb_tvCoins)).getText().toString());
            } catch (NumberFormatException e) { //NOSONAR Nothing to do, we don't care about this error
            }

            // A displayed 0 is animated even when it equals UserMgr.getCoins(), so the text is always
            // written for a zero balance.
            if ((currentCoins != UserMgr.getCoins()) || currentCoins == 0) {
                final ValueAnimator animation = new ValueAnimator();
                // The text counts from the displayed value to the balance over 600 ms; with
                // limited coins each frame shows the value and the limit for the user's
                // subscription.
                animation.setObjectValues(currentCoins, UserMgr.getCoins());
                animation.setDuration(600);
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        try {
                        	String textToWrite;
                        	if (CoinMgr.isUnlimited()) textToWrite = animation.getAnimatedValue().toString();
                        	else textToWrite = String.format(getString(R.string.sdx_currentCoins_totalCoins), Integer.parseInt(animation.getAnimatedValue().toString()), CoinMgr.getCoinLimit(UserMgr.isSubscribed()));
                            ((TextView_Soodex) rootView.findViewById(R.id.game_sb_tvCoins)).setText(textToWrite);
                        } catch (Exception e) {
                            if (animation != null) {
                                animation.removeAllUpdateListeners();
                                animation.end();
                            }
                        }
                    }
                });
                animation.start();
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Runs after every hint, hint dialog and map reward: the status bar shows the new stars and
     * coins, and the input methods their new limits.
     */
    private void refreshStatusAndInputLimits() {
        updateStarsAndCoins();
        updateInputLimits();
    }

    /** A hint fills a cell outside the input methods, so their number buttons are rebuilt at the next panel update. */
    private void refreshAfterHint() {
        numpad.setNeedsRefresh(true);
        singleNumberInput.setNeedsRefresh(true);
    }

    private void markSp26Flag() {
        // Preference sp26 is set here on leaving and in onCreate when a new game starts.
        prefs.putBoolean("sp26", true);
    }

    //Input methods-------------------------------------------------------------------------------------------------------------------------------
    private void setupControlPanel() {
        // All views are removed first so a rebuild from applySettings does not stack a second
        // panel.
        controlPanel = findViewById(R.id.input_methods);
        controlPanel.removeAllViews();
        controlPanel.initialize(board, game);
        controlPanel.setCallbacks_Listener(new IMControlPanel.IMControlPanel_Callbacks() {
            @Override
            public void onShowTutorial(TutorialMgr.Tutorial tutorial) {
                showTutorial(tutorial);
            }

            @Override
            public void onHintClick() {
                SoodexApp.getSoundMgr().playClickSound();
                // GameSetupMgr.getHintMode() picks the hint flow: 0 asks through a dialog, anything else
                // spends coins on a quick hint right away.
                if (GameSetupMgr.getHintMode() == 0) {
                    showHintModeDialog();
                } else {

                	// The quick-hint cost uses game.getDifficulty() as the level.
                	int coinsRequiredToUseQH;
                	// With coins on, the cost is LevelMgr.getLevelFactor(level) times game.getScoreMultiplier(), truncated to
                	// int; e.g. 2.5 × 3 becomes 7. With coins off, a hint costs 1.
                	if (CoinMgr.isUnlimited()) coinsRequiredToUseQH = (int) (LevelMgr.getLevelFactor(game.getDifficulty()) * game.getScoreMultiplier());
					else coinsRequiredToUseQH = 1;

					// Without enough coins, non-premium users get the hint dialog, which can offer
					// an ad; premium users get a toast.
					if (UserMgr.getCoins() >= coinsRequiredToUseQH) {
                        // giveHint returns the revealed cell, or null when no hint was given; in that
                        // case game.checkGameOver() is called instead.
                        final Cell cell = game.giveHint(null, coinsRequiredToUseQH);
                        if (cell != null) {   //Hint has been given
                            SoodexApp.getSoundMgr().playHint();
                            if (controlPanel.getActiveMethodIndex() == 0) board.setSelectedCell(cell);
                            FirebaseMgr.logEvent("hint_random", null);
                        }
                        else game.checkGameOver(); //quick hint has not been successful
                        
                        refreshStatusAndInputLimits();
                    } else if (!UserMgr.isPremium()) {
						showHintDialog();
                    } else {
						showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_notEnoughCoins));
					}
                }
            }

            @Override
            public void onHintLongClick() {
                // This callback does something only when GameSetupMgr.getHintMode() is 2.
                if (GameSetupMgr.getHintMode() == 2) {
                	showHintDialog();
                }
            }
        });
       
        // enable State Persister
        controlPanelPersister = new IMControlPanelStatePersister(this);
        // The casts rely on initialize putting the numpad first and single-number input second.
        numpad = (IMNumpad) controlPanel.getInputMethod(0);
        singleNumberInput = (IMSingleNumber) controlPanel.getInputMethod(1);
        updateInputLimits();
    }

    //Game management-----------------------------------------------------------------------------------------------------------------------------

    private void reportGameOver() {

        // Pending achievements are submitted first; the count is passed to showGameOver, with
        // sounds, rating and interstitial enabled.
        int levelCompleted = SoodexApp.getAchievementMgr().submitPending(this);
        SoodexApp.getSoundMgr().pauseMusic();
        showGameOver(levelCompleted, true);
        try {
            // Leaderboards apply only in modes 1, 3 and 4, and only when at least one star remains
            // (getMistakes() below 3).
            int gameMode = GameModeMgr.getSavedGameMode();

            //Submit the score to the leaderboard, or keep it locally when it cannot be submitted
            if ((gameMode == 1 || gameMode == 3 || gameMode == 4) && game.getMistakes() < 3) {
                int sudokuLevel = game.getDifficulty();
                // Level 4 with getLevel() above 100 is scored and ranked as level 5, the same rule used
                // on the game-over screen.
                if (game.getLevel() > 100 && game.getDifficulty() == 4) {
                    sudokuLevel = 5;
                }
                final String idLbUSL = LevelMgr.getLeaderboardId(this, sudokuLevel);
                if (idLbUSL != null) {
                    // Same sum as the game-over screen shows: the level base plus the moves, time and mistake scores for
                    // this mode.
                    final int finalScore = LevelMgr.getBaseScore(sudokuLevel)
                            + game.getMovesScore(gameMode)
                            + game.getTimeScore(gameMode)
                            + game.getMistakeScore();
                    // A positive score goes to Play Games when ready; otherwise the best unsent
                    // score and its leaderboard id are kept under sp_usl002 and sp_usl001, e.g.
                    // 1,650 replaces a stored 1,200 but not a stored 2,000.
                    if (finalScore > 0 && SoodexApp.isPlayGamesReady()) {
						PlayGames.getLeaderboardsClient(this).submitScore(idLbUSL, finalScore);
					} else {
						if (finalScore > SoodexApp.getSpMgr().getInt("sp_usl002", 0)) { //Stored score is smaller
							SoodexApp.getSpMgr().putInt("sp_usl002", finalScore); //Store the score
							SoodexApp.getSpMgr().putString("sp_usl001", idLbUSL); //Store the leaderboard ID
						}
					}
                }
            }

            //Rewarded ad on game over
            if (!UserMgr.isPremium()) {
				// The event name gets "_noin" appended when SoodexApp.isNetworkAvailable() is false.
				final String eventName = "rwd_2_visible" + (SoodexApp.isNetworkAvailable() ? "" : "_noin");
				FirebaseMgr.logEvent(eventName, null);
                // Watch-ad clicks on the game-over screen are attributed to GAME_OVER.
                AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.GAME_OVER);
            }
            
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    private void animateGameOverScreen() {
        int gameMode = GameModeMgr.getSavedGameMode();
        // Stars start at offsets of 0, 100 and 200 ms and the title at 600 ms. Each star is lit at
        // its animation end only if getMistakes() is below 3, 2 or 1 respectively.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.ani_star1);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The null checks stop the callback if the activity is gone when the animation
                // ends.
                if (game != null && game.getMistakes() < 3 && rootView != null) { //The activity may be gone when the animation ends
                    ((ImageView) rootView.findViewById(R.id.gameOver_ivStar1)).setImageResource(R.drawable.ic_star);
                    // The confetti count shrinks with lost stars: getMistakes() of 0, 1 or 2 gives 6, 4 or
                    // 2.
                    int ms = (6 - (game.getMistakes() * 2));
                    confetti.startBurst(ms, ms, 0.1f, 0.9f, 0.1f, 0.5f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation anim2 = AnimationUtils.loadAnimation(this, R.anim.ani_star2);
        anim2.setStartOffset(100);
        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (game != null && game.getMistakes() < 2 && rootView != null) {
                    ((ImageView) rootView.findViewById(R.id.gameOver_ivStar2)).setImageResource(R.drawable.ic_star);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation anim3 = AnimationUtils.loadAnimation(this, R.anim.ani_star3);
        anim3.setStartOffset(200);
        anim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (game != null && game.getMistakes() < 1 && rootView != null) {
                    ((ImageView) rootView.findViewById(R.id.gameOver_ivStar3)).setImageResource(R.drawable.ic_star);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ((ImageView) rootView.findViewById(R.id.gameOver_ivStar1)).startAnimation(anim);
        ((ImageView) rootView.findViewById(R.id.gameOver_ivStar2)).startAnimation(anim2);
        ((ImageView) rootView.findViewById(R.id.gameOver_ivStar3)).startAnimation(anim3);
        final Animation anim4 = AnimationUtils.loadAnimation(this, R.anim.ani_scale_up);
        anim4.setStartOffset(600);
        findViewById(R.id.gameOver_tvTitle).startAnimation(anim4);

        // A lost game outside quick mode gets no base score; the moves, time and mistake parts are
        // added only when non-zero, e.g. 1,000 + 250 + 400 = 1,650.
        int finalScore = 0;
        if (game.getMistakes() < 3 || gameMode == 2) {
            int sudokuLevel = game.getDifficulty();
            if ((game.getLevel() > 100) && (game.getDifficulty() == 4)) {
                sudokuLevel = 5;
            }
            finalScore = LevelMgr.getBaseScore(sudokuLevel);
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvSolved)).setText(String.format(LanguageMgr.getLocale(this), "%,d", LevelMgr.getBaseScore(sudokuLevel)));
        }
        if (game.getMovesScore(gameMode) != 0) {
            finalScore = finalScore + game.getMovesScore(gameMode);
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvRestart)).setText(String.format(LanguageMgr.getLocale(this), "%,d", game.getMovesScore(gameMode)));
        }
        if (game.getTimeScore(gameMode) != 0) {
            finalScore = finalScore + game.getTimeScore(gameMode);
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvTimeScore)).setText(String.format(LanguageMgr.getLocale(this), "%,d", game.getTimeScore(gameMode)));
        }
        if (game.getMistakeScore() != 0) {
            finalScore = finalScore + game.getMistakeScore();
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvErrors)).setText(String.format(LanguageMgr.getLocale(this), "%,d", game.getMistakeScore()));
        }
        if (finalScore > 0) {
            ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScoreDetail)).setText(String.format(LanguageMgr.getLocale(this), "%,d", finalScore));
            // The big score counts up from 0 over 1100 ms; the detail view gets the total at once.
            final ValueAnimator animation = new ValueAnimator();
            animation.setObjectValues(0, finalScore);
            animation.setDuration(1100);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                    try {
                        String m = String.format(LanguageMgr.getLocale(GameActivity.this), "%,d", animation.getAnimatedValue());
                        ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvScore)).setText(m);
                    } catch (Exception e) {
                        if (animation != null) {
                            animation.removeAllUpdateListeners();
                            animation.end();
                        }
                    }
                }
            });
            animation.start();

            //Coins if they are activated
            if (gameMode != 4 && (CoinMgr.isUnlimited() || UserMgr.isPremium())) {
            	
                // Integer division by the level's divisor, using game.getDifficulty() without the level 5
                // adjustment; e.g. 2,500 over 1,000 gives 2. Without CoinMgr.isUnlimited(), the stored
                // "sp_sg001" value replaces it.
                int earnedCoins = finalScore / LevelMgr.getCoinDivisor(game.getDifficulty());
                if (!CoinMgr.isUnlimited()) earnedCoins = SoodexApp.getSpMgr().getInt("sp_sg001", 0);
                if (earnedCoins > 0) {
                    final ValueAnimator coinsAnimation = new ValueAnimator();
                    coinsAnimation.setObjectValues(0, earnedCoins);
                    coinsAnimation.setDuration(1100);
                    coinsAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                            try {
                                ((TextView_Soodex) rootView.findViewById(R.id.gameOver_tvLastCoins)).setText(animation.getAnimatedValue().toString());
                            } catch (Exception e) {
                                if (animation != null) {
                                    animation.removeAllUpdateListeners();
                                    animation.end();
                                }
                            }
                        }
                    });
                    coinsAnimation.start();
                }
            }

            //Trophy progress
            if (gameMode == 3 && trophyProgress[1] > trophyProgress[0]) {
                final ValueAnimator progressUpdate = new ValueAnimator();
                progressUpdate.setObjectValues(trophyProgress[0], trophyProgress[1]);
                progressUpdate.setDuration(2200);
                progressUpdate.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                        try {
                            ((ImageView) findViewById(R.id.gameOver_DC_ivTrophyCompleted)).setImageDrawable(clipDrawable);
                            // ClipDrawable levels run from 0 to 10000, so a percentage times 100
                            // is the level: 46.67% gives 4667.
                            int level = Math.round(Float.parseFloat(animation.getAnimatedValue().toString()) * 100f);
                            clipDrawable.setLevel(level);
                            String text = String.valueOf(Math.round(Float.parseFloat(animation.getAnimatedValue().toString()))).concat("%");
                            ((TextView_Soodex) findViewById(R.id.gameOver_DC_tvTrophyCompleted)).setText(text);
                            findViewById(R.id.gameOver_groupDCTrophy).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            if (animation != null) {
                                animation.removeAllUpdateListeners();
                                animation.end();
                            }
                        }

                    }
                });
                progressUpdate.start();
            }
        }
    }

    /**
     * adShowCount: 0 means no interstitial, 1 means loaded here, 2 means taken from the AdsMgr
     * cache. interstitialFailCount counts consecutive interstitial load failures.
     */
    private int activeSubMode, bannerWidth;
    private String screenSizeText;

    /**
     * soundMode caches SoundMgr.getMode(). Zero means not yet read, so a mode of 0 is queried
     * again on every call.
     */
    private int getSoundMode() {
        if (soundMode == 0) {
            soundMode = SoundMgr.getMode();
        }
        return soundMode;
    }

    private AdSize getBannerAdSize() {
        // The banner width comes from the container, or the screen width before layout; retries
        // after failures try other widths.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // calculate screen width.
        float widthPixels = metrics.widthPixels;
        float density = metrics.density;

        float adWidth = adContainer.getWidth();
        if (adWidth == 0)
            adWidth = widthPixels;

        // A baseline below 0 or above the fail count resets to the current count, which makes the
        // difference 0 and picks the random width.
        if (adsAttempt < 0 || adsAttempt > AdsMgr.getBannerFailCount())
            adsAttempt = AdsMgr.getBannerFailCount();
        if (bannerRetry) {
            // Each retry tries another width
            switch (AdsMgr.getBannerFailCount() - adsAttempt) {
                case 1:
                    adWidth = widthPixels;
                    break;
                case 2:
                    adWidth = metrics.heightPixels;
                    break;
                case 3:
                    int savedWidth = SoodexApp.getSpMgr().getInt("spga_05481", 0);
                    if (savedWidth > 0) {
                        adWidth = savedWidth;
                    } else {
                        // nextInt(9) + 1 gives 1 to 9, so the width scales by 0.1 to 0.9.
                        adWidth = (adWidth * (new Random().nextInt(9) + 1) / 10);
                    }
                    break;
                default:
                    adWidth = (adWidth * (new Random().nextInt(9) + 1) / 10);
                    break;
            }
            SoodexApp.logDebug("ADS_BAN", "Attempt #" + String.valueOf(AdsMgr.getBannerFailCount()) + " trying width: " + String.valueOf(adWidth));
        }

        // Pixels convert to dp for AdMob; e.g. 1080 px at density 2.75 gives 392 dp.
        int finalWidth = (int) (adWidth / density);

        try {
            screenSizeText = String.valueOf((int) adWidth) + "x" + String.valueOf(metrics.heightPixels);
            // The height limit is ceil(16% of the screen height), the same limit used in
            // initViews.
            maxBannerHeight = (int) Math.ceil(metrics.heightPixels * 0.16);

            SoodexApp.logDebug("ADS_BAN", "ScreenSize: " + screenSizeText + " MaxHeight:" + String.valueOf(maxBannerHeight));
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, finalWidth);
    }

    /**
     * Sets up the daily-challenge trophy before the game ends so the win screen can animate it;
     * without a DailyChallengeMgr it does nothing.
     */
    private void showDailyChallengeTrophy() {
        DailyChallengeMgr dcm;
        try {
            dcm = new DailyChallengeMgr(this);
        } catch (Exception e) {
            return;
        }
        int trophyId = dcm.getTrophyResId(this);

        ImageView ivTrophy;
        ivTrophy = findViewById(R.id.gameOver_DC_ivTrophyIcon);
        // The icon and the clipped overlay each mutate their own drawable, so clipping one does
        // not change the other.
        Drawable loadedTrophy = Objects.requireNonNull(
                ResourcesCompat.getDrawable(getResources(), trophyId, null)).mutate();
        ivTrophy.setImageDrawable(loadedTrophy);

        Drawable trophyDrawable = Objects.requireNonNull(
                ResourcesCompat.getDrawable(getResources(), trophyId, null)).mutate();
        clipDrawable = new ClipDrawable(trophyDrawable, Gravity.BOTTOM, ClipDrawable.VERTICAL);
        trophyProgress = new float[2];
        try {
            // Progress before and after this level as a month percentage; e.g. with getRemainder
            // giving 14 and 15 in a 30-day month, 46.67% and 50%.
            trophyProgress[0] = (SoodexTools.getRemainder(dcm.getUnlockedDay() - 1, 100)
                    / (float) dcm.getDaysInMonth()) * 100;
            trophyProgress[1] = (SoodexTools.getRemainder(dcm.getUnlockedDay(), 100)
                    / (float) dcm.getDaysInMonth()) * 100;
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        ImageView ivTrophyCompleted = findViewById(R.id.gameOver_DC_ivTrophyCompleted);
        ivTrophyCompleted.setImageDrawable(clipDrawable);
        // The overlay starts at the old progress; the win screen then animates it to the new
        // value.
        clipDrawable.setLevel(Math.round(trophyProgress[0] * 100));
        String description = String.valueOf(Math.round(trophyProgress[0])) + "%";
        ((TextView_Soodex) findViewById(R.id.gameOver_DC_tvTrophyCompleted)).setText(description);

        View trophyView = findViewById(R.id.gameOver_groupDCTrophy);
        trophyView.setVisibility(View.VISIBLE);
    }

    private void maybeLoadInterstitial() {
        // Subscribed and premium users never load interstitials.
        if (!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            // A cached shared ad is taken over with its cache time, so the freshness check below
            // applies to it.
            if (FirebaseMgr.isInterstitialUnified() && AdsMgr.getCachedInterstitial() != null) {
                interstitialLoadTime = AdsMgr.getCachedInterstitialTime();
                adShowCount = 2;
                interstitialAd = AdsMgr.getCachedInterstitial();
            }

            // Avoid load interstitial if preloaded
            if ((adShowCount == 1 && System.currentTimeMillis() - interstitialLoadTime < 120000)
                    || (adShowCount == 2 && System.currentTimeMillis() - interstitialLoadTime < FirebaseMgr.getInterstitialTimer())) {
                return;
            } else if (!AdsMgr.isAdsEnabled()) {
                return;
            } else if (UserStatsMgr.getWinCount(-1) < FirebaseMgr.getInterstitialMinPlayed()) {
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

    private void removeHandlerCallbacks(Runnable runnable) {
        // Without a handler yet nothing was posted, so there is nothing to remove.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
    }

    private Handler getHandler() {
        // Created on first use; it posts to the thread that first calls this.
        if (handler == null) {
            handler = new Handler();
        }
        return handler;
    }

    private void onRewarded() {

        // The stored type decides the reward; without a stored value it is a game reward.
        int mode = SoodexApp.getSpMgr().getInt(rewardTypePrefKey, 1);
        try {
            switch (mode) {
                case 1:
                    // Game
                    game.decreaseMistakes();
                    // The game goes back to the playing state of the current validation mode, the
                    // state updateGameState gives it. Unknown setups are logged and fall back to 0.
                    switch (GameSetupMgr.getValidationMode()) {
                        case 1:
                            game.setGameState(0);
                            break;
                        case 2:
                            game.setGameState(3);
                            break;
                        case 3:
                            game.setGameState(4);
                            break;
                        default:
                            SoodexApp.logException(new Exception("onRewarded wrong validation mode: " + String.valueOf(GameSetupMgr.getValidationMode())));
                            game.setGameState(0);
                            break;
                    }
                    database.update(game);
                    break;
                case 2:
                    // Map
                    UserMgr.grantMapReward(3);
                    refreshStatusAndInputLimits();
                    break;
            }

            // The board is writable again and the game saved for every type.
            board.setReadOnly(false);
            database.update(game);

            if (findViewById(R.id.game_rootView) != null) {
                updateStarsAndCoins();
            }

            // Both reward keys are removed only on success, so a reward is granted once.
            SoodexApp.getSpMgr().remove(pendingRewardPrefKey);
            SoodexApp.getSpMgr().remove(rewardTypePrefKey);

            UserMgr.trackAdRevenue(3);
            FirebaseMgr.logEvent("rwd_" + adPlacement.toString() + "_rewarded", null);
            SoodexApp.logDebug("ADS_REW", "Rewarded_Given!!");
        } catch (Exception e) {
            // On any failure the pendingRewardPrefKey key is set to true instead of being removed.
            SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey, true);
            SoodexApp.logException(e);
        }
        try {
            // Play resumes whatever happened above.
            resumeGame();
        } catch (Exception e) {
        }
    }

    // Sticky immersive full-screen mode
    private void hideSystemUi() {
        // Sticky immersive mode hides status and navigation bars while the layout keeps its
        // full-screen size.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void loadRewarded() {
        // The old ad is dropped so no stale ad is shown while the new one loads.
        rewardedAd = null;

        AdRequest adRequest = new AdRequest.Builder().build();
        String appId = getString(R.string.ADMOB_REWARDED_GAME_ID);
        // After adRetryCount2 reaches the backfill threshold the backfill unit is used. Test ads
        // override either unit.
        if (adRetryCount2 >= AdsMgr.backfillAttemptThreshold)
            appId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID);

        // Dynamic AdMob ids replace either unit when enabled.
        try {
            if (SoodexApp.isAdMobDynamic())
                appId = SoodexApp.getRewardedAdId(this);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        RewardedAd.load(this, appId, adRequest, rewardedLoadCallback);
        SoodexApp.logDebug("ADS_REW", "Rewarded_Load");
    }

    private void loadMaxRewarded() {
        // MAX keeps one instance per unit id; the listener routes its results like the AdMob
        // callbacks.
        maxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.APPLOVIN_REWARDED_ID), this);
        maxRewardedAd.setListener(maxRewardedListener);
        SoodexApp.logDebug("ADS_REW", "Max Rewarded_Load");
    }

    private void loadBanner() {
        SoodexApp.logDebug("ADS_BAN", "Banner_loadAttempt #" + String.valueOf(AdsMgr.getBannerFailCount()));

        try {
            // The orientation is recorded so resetBannerAd can tell landscape failures apart.
            bannerOrientation = getResources().getConfiguration().orientation;
        } catch (Exception e) {
            bannerOrientation = Configuration.ORIENTATION_PORTRAIT;
        }

        adView = new AdView(this);

        try {
            // Blocking descendant focus keeps the banner from taking focus from the game.
            adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        String appId = getString(R.string.ADMOB_BANNER_ID);
        try {
            if (SoodexApp.isAdMobDynamic())
                appId = SoodexApp.getBannerAdId(this);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        adView.setAdUnitId(appId);

        // The new view replaces any earlier banner in the container.
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize size = getBannerAdSize();

        bannerSizeText = size.toString();
        bannerWidth = size.getWidth();
        try {
            int adHeight = size.getHeightInPixels(this);

            // A size within the height limit raises the container minimum and is saved per
            // orientation for the next layout.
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
                // The error text loses its line breaks and is cut to 160 characters for the log.
                SoodexApp.logDebug("ADS_BAN", "Banner_onAdFailedToLoad #" + String.valueOf(AdsMgr.getBannerFailCount())
                        + " Error: " + loadAdError.toString().replace("\n", "").substring(0, Math.min(160, loadAdError.toString().replace("\n", "").length())) + "...(Descomentar para ver +)");
                resetBannerAd(loadAdError.getCode(), loadAdError.getMessage());
            }
        });

        SoodexApp.logDebug("ADS_BAN", "Banner_LoadRequest (" + bannerSizeText + ")");
        adView.loadAd(adRequest);
    }

    private void loadInterstitial() {
        // Runs on the UI thread because it starts the load and changes shared ad fields.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SoodexApp.logDebug("ADS_INT", "load interstitial attempt " + String.valueOf(interstitialFailCount));

                    String ad_id = getString(R.string.ADMOB_INTERSTITIAL_END_ID);
                    Context context = GameActivity.this;

                    // With the unified setting the shared unit is loaded with the application
                    // context rather than this activity.
                    if (FirebaseMgr.isInterstitialUnified()) {
                        ad_id = getString(R.string.ADMOB_INTERSTITIAL_ID);
                        context = getApplicationContext();
                    }

                    try {
                        if (SoodexApp.isAdMobDynamic()) {
                            ad_id = SoodexApp.getInterstitialAdId(GameActivity.this);
                        }
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }

                    AdRequest adRequest = new AdRequest.Builder().build();

                    // adShowCount 1 and the start time mark the load as in flight for
                    // maybeLoadInterstitial.
                    adShowCount = 1;
                    interstitialLoadTime = System.currentTimeMillis();

                    InterstitialAd.load(context, ad_id, adRequest, new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd loadedInterstitialAd) {
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            interstitialAd = null;
                            adShowCount = 0;
                            interstitialLoadTime = 0;
                            interstitialFailCount++;
                            // Failures retry after 2^min(6, interstitialFailCount) seconds, only
                            // while resumed: the second failure waits 4 s.
                            if (!adsPaused) {
                                // Exponential backoff, capped at 64 seconds
                                long delayMild = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialFailCount)));
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        maybeLoadInterstitial();
                                    }
                                }, delayMild);
                            }

                            FirebaseMgr.logEvent("game_ad_int_load_fail_" + adError.getCode()
                                    + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
                            SoodexApp.logDebug("ADS_INT", "Interstitial_onAdFailedToLoad\nAttempts: " + String.valueOf(interstitialFailCount) + "\n Msg: " + adError.toString());
                        }
                    });
                    FirebaseMgr.logEvent("game_ad_int_load" + (SoodexApp.isNetworkAvailable() ? "" : "_noin"), null);
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            }
        });

    }

    private void showBanner() {
        if (!AdsMgr.isMaxMediation()) {
            try {
                // The AdMob load is posted to the container so its measured width is known for
                // sizing.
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
        // Premium users never load rewarded ads, and nothing loads before the SDK is ready.
        if (UserMgr.isPremium()) {
            return;
        }
        if (!adsInitialized) {
            SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
            return;
        }

        // A new load starts only from idle, or when forced; it marks adState 1 and puts every
        // watch button into its loading state.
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
        // Loads only when rewarded ads are enabled for that location.
        if (AdsMgr.isRewardedEnabled(location)) {
            loadRewardedVideo(inmediateShow);
        }
    }

    public void showHintModeDialog() {
        // Timers are paused only if the dialog was shown; activeMode 12 keeps them paused across
        // onResume.
        if (showDialog(new HintModeDialog(), "css.g_HMD", false, true)) {
            activeMode = 12;
            game.pauseTimer();
            gameTimer.stop();
        }
    }

    public void showToast(MainActivity.MsgType type, String msg) {
        GameActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing shows for a null or empty message, while paused, or while finishing.
                    if (msg != null && msg.length() > 0 && !adsPaused && !isFinishing()) {
                        if (contentView == null) {
                            contentView = getLayoutInflater().inflate(R.layout.toast, null);
                        }
                        if (contentView != null) {
                            TextView_Soodex tvDescription = contentView.findViewById(R.id.toast_tvDescription);
                            tvDescription.setText(msg);

                            // ERROR uses the error color, WARNING the final-level color, and every
                            // other type the highlighted color.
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
        // SplitCompat is installed on the context so resources from installed splits are available
        // here.
        SplitCompat.install(this);
    }

    public void showTutorial(TutorialMgr.Tutorial tutorial) {

        TutorialDialog newFragment = new TutorialDialog();
        Bundle args = new Bundle();
        args.putInt("tutorialKey", tutorial.ordinal());
        newFragment.setArguments(args);
        // As with the hint mode dialog, timers pause only if the tutorial was shown.
        if (showDialog(newFragment, "css.g_TD", false, true)) {
            activeMode = 12;
            game.pauseTimer();
            gameTimer.stop();
        }
    }

    /**
     * Replaces any dialog with the same tag; returns false if the transaction or show throws, so
     * callers do not pause the game for a dialog that never appeared.
     */
    public boolean showDialog(final @NonNull DialogFragment dialog, final @NonNull String tag, final boolean backStack, final boolean animation) {
        final FragmentManager fm = getSupportFragmentManager();

        try {
            final FragmentTransaction ft = fm.beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev); // remove the fragment
            }
            if (animation) {
                ft.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);
            }
            if (backStack) {
                ft.addToBackStack(null);
            }
            dialog.show(ft,tag);
        }
        catch(Exception e) {
            return false;
        }
        return true;
    }

    /** tutorial callback */
    @Override
    public void onTutorialClosed(TutorialMgr.Tutorial tutorial) {

        // The tutorial is marked shown and play resumes.
        TutorialMgr.setTutorialShown(tutorial);
        resumeGame();

        if(GameSetupMgr.isAutoCompleteEnabled()) {
            // After the auto-complete tutorial, auto-complete runs 4 s later when enabled.
            if(tutorial == TutorialMgr.Tutorial.AUTO_COMPLETE) {
                new Handler().postDelayed(autoCompleteRunnable, 4000);
            }
        }

        // Close -> Update Settings
        if(tutorial.equals(TutorialMgr.Tutorial.HINT_MODE)) {
            updateInputLimits();
        }
    }

    /** OnUserEarnedRewardListener (RewardedInterstitial)*/
    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        // Reached through rewardedInterstitialAd.show(this, this); a granted reward also starts
        // loading the next rewarded interstitial.
        SoodexApp.logDebug("ADS_REW_I","RewardedInterstitial_Reward!");

        // rewardPending is set in onSaveInstanceState. From then on the reward is only stored
        // under pendingRewardPrefKey, and onResume grants it.
        if(rewardPending) {
            // handled in onResume
            SoodexApp.getSpMgr().putBoolean(pendingRewardPrefKey,true);
        } else {
            onRewarded();
            loadRewardedInterstitial();
        }
        FirebaseMgr.logEvent("rwd_5_rewarded",null);
    }

    void updateTimeViews() {
        // Both views are built from one elapsed time: minutes with a trailing colon in timerMinutesText,
        // seconds in timerSecondsText.
        timerMinutesText.setText(timeFormat.formatMinutes(game.getElapsedTime())+":");
        timerSecondsText.setText(timeFormat.formatSeconds(game.getElapsedTime()));
    }

    /**
     * Request 9600 is the settings screen; a "themeChanged" extra recreates the activity so the
     * new theme applies.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 9600:
                if (data != null) {
                    if (data.getBooleanExtra("themeChanged", false)) {
                        recreate();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // With one mistake during play, back offers the rewarded dialog instead of leaving.
        if (game.getMistakes() == 1 && activeMode == 0) {
            showRewardedDialog();

        } else {
            super.onBackPressed();
        }
    }

    /** Creates a new activity. */
    @Override public void onCreate(Bundle savedInstanceState) {
        // Order matters: window and preferences are set up, then the database, the timer and the
        // game, and only then views and ads that read the game.
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        LanguageMgr.applyLanguage(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        setTitle(R.string.app_name);

        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.created);
        // Makes the first window focus clear the forced non-fullscreen flag after 1 s.
        initialFocusPending = true;

        this.prefs = SoodexApp.getSpMgr();

        if (prefs == null) {
            prefs = new SPMgr(this);
        }

        // settings - validation mode
        validationMode = GameSetupMgr.getValidationMode();

        /** open game database */
        database = new SudokuDatabase(this);

        /** game objects */
        gameTimer = new GameTimer();

        // The interstitial cool-down and start level come from remote settings.
        AdsMgr.interstitialInterval = FirebaseMgr.getInterstitialCoolDown();
        AdsMgr.interstitialStartLevel = FirebaseMgr.getInterstitialMinPlayed();

        /** game initialization */
        {
            String loadGame = "NULL";
            // A fresh start reads the level from the intent; a restart after process death
            // rebuilds the game from the saved bundle.
            if (savedInstanceState == null) {

                /** load parameters */
                levelId = getIntent().getIntExtra("sudoku_id", 0);
                isDailyChallenge = getIntent().getBooleanExtra("isDC",false);
                isEvent = getIntent().getBooleanExtra("isEvent",false);

                // Daily challenges use table tbl3 and events table tbl4; the saved game mode is
                // forced to 3 or 4 to match.
                if (isDailyChallenge) {
                    database.setTableName("tbl3");

                    // repair game mode
                    if (GameModeMgr.getSavedGameMode() != 3) {
                        SoodexApp.recordCrashMessage("Fixing GameMode " + GameModeMgr.getSavedGameMode() + "->3");
                        GameModeMgr.setSavedGameMode(3);
                    }
                }

                if (isEvent) {
                    database.setTableName("tbl4");
                    // repair game mode
                    if (GameModeMgr.getSavedGameMode() != 4) {
                        SoodexApp.recordCrashMessage("Fixing GameMode " + GameModeMgr.getSavedGameMode() + "->4");
                        GameModeMgr.setSavedGameMode(4);
                    }
                }

                /** load game */
                try {
                    game = database.loadGame(levelId);
                }
                catch(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Trying to solve (" + e.getMessage() + ")");
                    try {
                        // A missing table rebuilds the tables, then the level is regenerated by
                        // kind and the load retried once; a second failure finishes the activity.
                        if(e.getMessage() != null && e.getMessage().contains("no such table")) {
                            // missing table -> reset the database
                            DBManager.getInstance().initTables();
                        }

                        if (isDailyChallenge) {
                            // Daily challenge ids are split into digits 1-4, 5-6 and 7-8, which
                            // feed the generator and the saved level.
                            DailyChallengeLevelGenerator dailyChallengeLevelGenerator = new DailyChallengeLevelGenerator(
                                    Integer.valueOf(String.valueOf(levelId).substring(0, 4)),
                                    Integer.valueOf(String.valueOf(levelId).substring(4, 6)));
                            dailyChallengeLevelGenerator.saveDailyLevel(UserMgr.getDifficultyTier(), Integer.valueOf(String.valueOf(levelId).substring(6, 8)), "NULL");
                        }
                        else if(isEvent) {
                            int [] unlockedLevels = SoodexApp.getEventMgr().loadSavedState();

                            // re-gen event levels
                            if(unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] < 1 ||
                                    unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] > 5) {
                                unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] = UserMgr.getDifficultyTier();
                            }

                            EventLevelGenerator eventLevelGenerator = new EventLevelGenerator(
                                    Integer.valueOf(String.valueOf(levelId).substring(0, 4)),
                                    EventMgr.EventId.values()[Integer.valueOf(String.valueOf(levelId).substring(4, 6))]);

                            eventLevelGenerator.saveEventLevel(Integer.valueOf(String.valueOf(levelId).substring(4, 6)),
                                    Integer.valueOf(String.valueOf(levelId).substring(6, 8)),unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()],"NULL");
                        }
                        else if(levelId > 0) {
                            DBManager.getInstance().ensureLevel(levelId); // re-generate level if something is wrong
                        }
                        else {
                            QuickGameMgr.createGame(this,GameModeMgr.getGameMode());
                        }

                        // reload
                        game = database.loadGame(levelId);

                    } catch (Exception e2) {
                        SoodexApp.reportException(e2, "2nd try!");
                        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                        finish();
                        return;
                    }

                }

                /** bundle from intent */
                if (getIntent().getBooleanExtra("restartSudoku", false)) {
                    // The "restartSudoku" extra clears the board before play.
                    game.resetBoard();
                }

                skipPauseOnResume = getIntent().getBooleanExtra("doNotPause", false);
            }
            // restore game
            else {

                // The saved overlay and music track come back, and skipPauseOnResume makes the
                // next onResume resume rather than pause.
                activeMode = savedInstanceState.getInt("gameStatus", 0);
                soundMode = savedInstanceState.getInt("musicTrack", 0);

                isDailyChallenge = savedInstanceState.getBoolean("isDailyChallenge", false);
                isEvent = savedInstanceState.getBoolean("isEvent", false);

                if (isDailyChallenge) {
                    database.setTableName("tbl3");
                }

                if (isEvent) {
                    database.setTableName("tbl4");
                }

                if (game == null) {
                    game = new SudokuGame(this);
                    game.restoreState(savedInstanceState);
                    gameTimer.restoreState(savedInstanceState);
                }
                skipPauseOnResume = true;
                // levelId is taken from the restored game's level id.
                levelId = game.getLevelId();
            }

            try {
                SoodexApp.logDebug("SudokuGame","World: " + String.valueOf(game.getDifficulty() + "  Level: " + String.valueOf(game.getLevel())));
            }
            catch(Exception ignore) {

            }

            // Set validation mode
            try {
                // A failure here means the game could not be loaded; the activity restarts with
                // the same intent.
                game.setValidationMode(this.validationMode);
            }
            catch(Exception e) {
                SoodexApp.reportException(e,"SavedInstance: " + (savedInstanceState != null ? "NOT NULL" : loadGame)  + " isDC: " + isDailyChallenge + " isEvent:" + isEvent + " GameMode: " + GameModeMgr.getGameMode() + " Level: " + String.valueOf(levelId));
                showToast(MainActivity.MsgType.ERROR,getString(R.string.errmsg_Database));
                restartActivity();
            }
        }

        newSettingsGoodie = SoodexApp.getSpMgr().getBoolean("spupg175", false);

        /** activity initialization */
        {
            // The SDK is initialised here only if the main screen has not done so; adsInitCallback
            // retries failures.
            adsInitialized = MainActivity.isAdsSdkReady();
            if (!adsInitialized) {
                MainActivity.initAdsSdk(this, adsInitCallback);
            }

            // The state is read before the views are built. The switch below may update it: state
            // 2 makes the board read-only, and each of states 0, 3 and 4 skips the update for one
            // validationMode value.
            gameState = game.getGameState();
            initViews();

            switch (gameState) {
                // States 0, 3 and 4 are in-progress states; state 1 is a new game, which records a
                // game start, sets sp26 and may show the validation warning.
                case 0:
                    if (validationMode != 1) {
                        game.updateGameState();
                        UserStatsMgr.recordGameStart(GameModeMgr.getSavedGameMode());
                    }
                    break;
                case 1:
                    skipPauseOnResume = true;
                    game.updateGameState();
                    UserStatsMgr.recordGameStart(GameModeMgr.getSavedGameMode());
                    SoodexApp.initSpMgr(this).putBoolean("sp26",true);
                    if (GameSetupMgr.getValidationMode() != 1) {
                        showValidationWarning();
                    }
                    break;
                case 2:
                    board.setReadOnly(true);
                    break;
                case 3:
                    if (validationMode != 2) {
                        game.updateGameState();
                        UserStatsMgr.recordGameStart(GameModeMgr.getSavedGameMode());
                    }
                    break;
                case 4:
                    if (validationMode != 3) {
                        game.updateGameState();
                        UserStatsMgr.recordGameStart(GameModeMgr.getSavedGameMode());
                    }
                    break;
            }
        }

        /** register callbacks */
        game.setListener(gameListener);
        if (game.getMistakes() > 0) {
            // Records that the game was loaded with at least one mistake.
            mistakeFlag = 1;
        }

        // The own-ad banner view never offers this same game.
        overlayView = findViewById(R.id.game_bannerSoodex);
        try {
            ((BannerView_Soodex)overlayView).setExcludedGame(SoodexApp.getGameIdEnum());
        }
        catch(Exception e) {
            SoodexApp.logException(e);
        }

        // ========== initialize interstitial ad / rewarded video ============================================
        if (!AppRateDialog.isRateDialogDue(this)) {
            // An interstitial is preloaded for unfinished games with enough filled cells, unless
            // the rate dialog is due.
            if ((game.getGameState() != 2) && (game.getPuzzle().getFilledCellCount() >= FirebaseMgr.getGameIntLoadThreshold(this)))
                maybeLoadInterstitial();
        }

        // A rewarded ad is preloaded for the place it may be offered: 0 mistakes the status bar, 1
        // the exit dialog, 3 the game-over screen.
        if( (game.getMistakes() == 0 && AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.STATUS_BAR)) ||
                (game.getMistakes() == 1 && AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.EXIT_2_STARS)) ||
                (game.getMistakes() == 3 && AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.GAME_OVER)) ) {
            loadRewardedVideo(false);
        }

        // At 2 mistakes the rewarded interstitial for game over is preloaded.
        if(FirebaseMgr.isUseRewardedInterstitial() && game.getMistakes() == 2) {
            loadRewardedInterstitial();
        }
        // ===================================================================================================
    }

    @Override
    protected void onDestroy() {
        // Ad views are destroyed before super.onDestroy so they stop using the activity.
        if (adView != null) {
            adView.destroy();
        }
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        super.onDestroy();

        AdsMgr.releaseActivity(AdsMgr.CallingActivity.GAME);

        try {
            database.close();
            // Pending reward and reload runs are removed, then everything else on the handler.
            removeHandlerCallbacks(pendingAction);
            removeHandlerCallbacks(adReloadRunnable);
            this.getHandler().removeCallbacksAndMessages(null);
        }
        catch (Exception e) {
            SoodexApp.logException(e);
        }


        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);

        try {
            View v = findViewById(R.id.game_rootView);
            // Drawables are unbound from the view tree to release their memory.
            SoodexTools.unbindDrawables(v);
        }
        catch (Exception e) {

        }

        System.gc();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            // Back marks sp26 and the destroyed status before the default handling.
            case KeyEvent.KEYCODE_BACK:
                markSp26Flag();
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The banner stops refreshing and adsPaused halts retries and toasts until onResume.
        if (adView != null) {
            adView.pause();
        }
        if (maxAdView != null) {
            maxAdView.stopAutoRefresh();
        }
        super.onPause();
        IronSource.onPause(this);
        adsPaused = true;
        SoodexApp.getSoundMgr().pauseMusic();

        // The game is saved on every pause; a failed save shows a database toast.
        if (!database.update(game)) {
            showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
        }

        gameTimer.stop();
        controlPanel.pause();
        // Timers stop and the panel state is saved for applySettings to restore.
        controlPanelPersister.saveState(controlPanel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        // Retries and toasts are allowed again.
        adsPaused = false;

        hideSystemUi();

        if (adView != null) {
            adView.resume();
        }
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }

        // reward earned while the instance state was saved
        if(SoodexApp.getSpMgr().getBoolean(pendingRewardPrefKey,false)) {
            onRewarded();
            FirebaseMgr.logEvent("rwd_by_workaround_errors_" + String.valueOf(game.getMistakes()),null);
        }

        if(!UserMgr.isSubscribed()) {
            // Three preferences, each defaulting to true, form a "a|b|c" string of unlock flags
            // for the game and board.
            String flags = SoodexApp.getSpMgr().getBoolean("sp_g004",true) + "|" + SoodexApp.getSpMgr().getBoolean("sp_g003",true) + "|" + SoodexApp.getSpMgr().getBoolean("sp_g002",true);
            game.setUnlockFlags(flags);
            board.setLevelAdded(game.getUnlockFlags());
        }

        gameState = game.getGameState();
        // Music plays unless the game is finished.
        if (gameState != 2) {
            SoodexApp.getSoundMgr().playMusic(getSoundMode());
        }
        applySettings();
        switch (activeMode) {
            case 0:
                // Play resumes for new and finished games or when skipPauseOnResume is set;
                // otherwise the pause dialog opens.
                if (!skipPauseOnResume && game.getGameState() != 1 && game.getGameState() != 2){
                    pauseGame();
                } else {
                    resumeGame();
                }
                break;
            case 1:
                pauseGame();
                break;
            case 2:
                showRewardedDialog();
                break;
            case 4:
                showRewardedInterstitialPanel();
                break;
            // Dialog mode keeps the timers stopped while the dialog is open.
            case 12:
                game.pauseTimer();
                gameTimer.stop();
                break;
        }

        skipPauseOnResume = false;

        // Reload the rewarded ad once it has grown stale
        try {
            // An AdMob ad older than its allowed seconds in memory is reloaded at once.
            if(rewardedAd != null && adLoadedTime > 0 && ( ((System.currentTimeMillis() - adLoadedTime )/1000) > FirebaseMgr.getRewardedAdTimeInMemory())) {
                loadRewardedVideo(true);
            }
        }
        catch(Exception e) {
            SoodexApp.logException(e);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // activeMode, music track and daily challenge/event flags go into the bundle for onCreate
        // to read back.
        outState.putInt("gameStatus", activeMode);
        outState.putInt("musicTrack",soundMode);

        outState.putBoolean("isDailyChallenge",isDailyChallenge);
        outState.putBoolean("isEvent",isEvent);

        super.onSaveInstanceState(outState);

        gameTimer.stop();

        // Only in-progress states (0, 3, 4) pause the game's timer before it is saved.
        if (game.getGameState() == 0 || game.getGameState() == 3 || game.getGameState() == 4) {
            game.pauseTimer();
        }

        // save state
        game.saveState(outState);
        gameTimer.saveState(outState);

        // From now on a reward is stored rather than granted, unless an ad is already on screen.
        if (adState != 3) {
            rewardPending = true; // a reward earned from now on is stored and handled in onResume
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each focus gain re-enters immersive mode; while initialFocusPending is set it also
        // clears the forced non-fullscreen flag 1 s later and relayouts.
        if (hasFocus) {
            if (initialFocusPending) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        GameActivity.this.rootView.requestLayout();
                    }
                }, 1000);
            }
            hideSystemUi();
        }
    }

    void loadMaxBanner() {
        SoodexApp.logDebug("ADS_BAN", "Max Banner_loadAttempt #" + AdsMgr.getBannerFailCount());
        // The banner replaces every view in adContainer, at the height taken from the dimension
        // resource.
        maxAdView = new MaxAdView(getString(R.string.APPLOVIN_BANNER_ID), this);
        maxAdView.setListener(bannerListener);
        int height = getResources().getDimensionPixelSize(R.dimen.applovin_max_banner_height);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        adContainer.removeAllViews();
        adContainer.addView(maxAdView);
    }

    void loadMaxInterstitial() {
        // A new MAX interstitial with its listener; showInterstitial shows it once isReady()
        // reports true.
        maxInterstitialAd = new MaxInterstitialAd(getString(R.string.APPLOVIN_INTERSTITIAL_ID), this);
        maxInterstitialAd.setListener(interstitialListener);
        SoodexApp.logDebug("ADS_INT", "Max Interstitial load");
    }
    private LinearLayout LL_buttons;
    private boolean initialFocusPending;
    private int mistakeFlag;
}
