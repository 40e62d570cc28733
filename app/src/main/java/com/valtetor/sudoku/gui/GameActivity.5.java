package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import androidx.fragment.app.FragmentActivity;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.valtetor.library.views.ArcProgress_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanelStatePersister;
import com.valtetor.sudoku.gui.inputmethod.IMNumpad;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku2.R;
import java.util.concurrent.TimeUnit;

public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {

    private SudokuGame game;
    private SudokuDatabase database;
    private SPMgr prefs;
    private SudokuGame.SudokuGame_Listener gameListener;

    // UI Controls
    private ViewGroup rootView;
    private IMControlPanel controlPanel;
    private IMSingleNumber singleNumberInput;
    private IMNumpad numpad;
    private SudokuBoard board;

    private boolean adsPaused;
    private int activeMode;
    private boolean settingsAttention;
    private int interstitialCount;
    private String adPlacement;
    private int reportedValue;

    // Timer
    private GameTimer gameTimer;
    private int gameState;

    private IMControlPanelStatePersister controlPanelPersister;

    private final String screenTag;
    private final int configCode;
    private final int configLimit;
    private final int configSize;
    private final int configIndex;
    private final int configOffset;
    private final int configStep;

    private int pendingAction2;
    private final Runnable autoCompleteRunnable;

    // Rewarded ads
    private RewardedAd rewardedAd;
    private MaxRewardedAd maxRewardedAd;
    private int adState;
    private boolean adRequested;
    private long adLoadedTime;
    private int adRetryCount2;
    Runnable adReloadRunnable;

    private boolean autoCompleteEnabled;

    private void registerWithActivityMgr() {
        if (SoodexApp.isActivityMgrReady()) {
            SoodexApp.getActivityMgr().register(this);
        }
    }

    private void updateSettingsIcon() {
        // This only switches to the attention icon; nothing here switches it back.
        if (!settingsAttention) return;
        TypedValue value = new TypedValue();
        // The icon is resolved from a theme attribute so it follows the active theme.
        getTheme().resolveAttribute(R.attr.statusBar_settings_attention_icon, value, true);
        ((ImageView) findViewById(R.id.game_ivBtnSettingsIcon)).setImageResource(value.resourceId);
    }

    private void updateDescriptionVisibility() {
        int visibility = SoodexApp.getSpMgr().getBoolean("sp17b", true) ? View.VISIBLE : View.GONE;
        findViewById(R.id.game_tvBtnPauseDescription).setVisibility(visibility);
        findViewById(R.id.game_tvBtnSettingsDescription).setVisibility(visibility);
    }

    private void updateTimerVisibility() {
        boolean showTimer = SoodexApp.getSpMgr().getBoolean("sp19", true);
        // INVISIBLE keeps the timer's space in the layout, unlike the GONE used for descriptions.
        int visibility = showTimer ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.game_sb_tvTimerLabel).setVisibility(visibility);
        findViewById(R.id.game_sb_layTimer).setVisibility(visibility);
    }

    /**
     * The fresh copy is started before this one is finished. Its status is marked destroyed first
     * so this instance is not treated as the live game.
     */
    private void restartActivity() {
        startActivity(getIntent());
        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
        finish();
    }

    private void resumeGame() {
        // activeMode 0 means playing, 1 paused, 2 the rewarded dialog.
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
        // 1 resumes play, 2 closes the game, any other value does nothing.
        switch (pendingAction2) {
            case 1:
                resumeGame();
                break;
            case 2:
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                finish();
                break;
        }
        // Always cleared, so the same action never runs twice.
        pendingAction2 = 0;
    }

    private void applySettings() {
        gameState = game.getGameState();
        // Validation mode is re-synced only while the game is unfinished. Revalidating and
        // recounting must come before checkFinish, which may move the game into state 2.
        if (gameState != 2) {
            int setupMode = GameSetupMgr.getSetupMode();
            if (game.getValidationMode() != setupMode) {
                game.setValidationMode(setupMode);
                game.validateBoard();
                game.countCorrectCells();
                game.checkFinish();
            }
        }

        // Check if game is finished now
        if (game.getGameState() == 2) {
            // Mode 4 shows the rewarded-interstitial panel in place of the game-over screen.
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
                && !game.isBoardSolved())
            board.setHighlightWrongVals(false);
        else
            board.setHighlightWrongVals(true);

        // do redraw the whole control panel
        if (SoodexApp.getSpMgr().getBoolean("sp22a", false)) {
            // One-shot flag: it is removed so the control panel is rebuilt only once per request.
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
        // Saved panel state is restored only after update() has rebuilt the panel.
        controlPanelPersister.restoreState(controlPanel);

        // Update the remaining Views
        updateTimeViews();
        updateStarsAndCoins();
        updateDescriptionVisibility();
        updateTimerVisibility();
        updateSettingsIcon();
    }

    private void onRewardedAdFailed(int errCode, String errMsg) {
        adRetryCount2++;
        rewardedAd = null;
        maxRewardedAd = null;
        adState = 0;
        AdsMgr.setRewardedReady(false);
        // Any failure to find or cast a view ends the rest of this block, including scheduling a
        // retry.
        try {
            findViewById(R.id.game_AdLocking).setVisibility(View.GONE);
            findViewById(R.id.gameSB_ivBtnWatchAd).setEnabled(true);
            findViewById(R.id.gameSB_ivBtnWatchAd2).setEnabled(true);
            findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd)).setText(getString(R.string.errmsg_rewarded_noAds_retry));
            findViewById(R.id.gameOver_Map_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameOver_Map_tvBtnWatchAd)).setText(getString(R.string.errmsg_rewarded_noAds_retry));
            // The hint dialog is told about ad state only when coins are limited: -1 on failure, 2
            // when loaded.
            if (!CoinMgr.isUnlimited()) {
                GameHintDialog ghd = (GameHintDialog) getSupportFragmentManager().findFragmentByTag("css.g_GHD");
                if (ghd != null) ghd.setAdState(-1);
            }
            // A load the user asked for reports the error and is not retried automatically.
            if (adRequested) {
                // The error toast appears only while the board is hidden, meaning a pause,
                // rewarded or game-over panel is showing.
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
                    // The toast needs adPlacement to parse as a positive number. A null or
                    // non-numeric value throws, the outer catch absorbs it, and the debug log
                    // still runs.
                    if ((Integer.valueOf(adPlacement)) > 0) {
                        showToast(MainActivity.MsgType.ERROR, errStr);
                    }
                }
            } else {
                // Silent retries happen only for background loads that were not requested by the
                // user, while ads are not paused and the failure count is within the retry limit.
                // A successful load resets the count to 0.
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
        adRetryCount2 = 0;
        adLoadedTime = System.currentTimeMillis();
        adState = 2;
        // Cancels any earlier reload timer before a new one is posted below.
        removeHandlerCallbacks(adReloadRunnable);
        AdsMgr.setRewardedReady(true);
        // Buttons are updated only when this view exists in the current layout.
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
                if (ghd != null) ghd.setAdState(2);
            }
            showWatchAdPrompt();
        }

        try {
            // Clear the flag before granting, so a later load is not treated as user-requested.
            // The early return skips posting the reload timer.
            if (adRequested && !adsPaused) {
                adRequested = false;
                SoodexApp.getSoundMgr().play(this, true);
                handleRewardOutcome(0);
                return;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        // Drops the held ad after the configured number of seconds in memory. The callback removed
        // above keeps only one of these pending.
        getHandler().postDelayed(adReloadRunnable, FirebaseMgr.getRewardedAdTimeInMemory() * 1000L);
    }

    private void showAutoCompleteButton() {
        // The guard makes the slide-in animation and tutorial run only once.
        if (!autoCompleteEnabled) {
            autoCompleteEnabled = true;
            View btnView = findViewById(R.id.game_layBtnAutoComplete);
            btnView.setEnabled(true);
            if (!SoodexApp.getSpMgr().getBoolean("sp17b", true)) {
                btnView.findViewById(R.id.game_tvBtnAutoComplete).setVisibility(View.GONE);
            }
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.ani_right_in);
            anim.setDuration(800L);
            btnView.startAnimation(anim);
            btnView.setVisibility(View.VISIBLE);
            TutorialMgr.Tutorial tutorial = TutorialMgr.Tutorial.AUTO_COMPLETE;
            // Auto-complete fires by itself only after its tutorial is done and the setup flag is
            // on. Otherwise the tutorial is shown first.
            if (TutorialMgr.isTutorialDone(tutorial)) {
                if (GameSetupMgr.isSetupFlagEnabled())
                    new Handler().postDelayed(autoCompleteRunnable, 4000L);
            } else {
                showTutorial(tutorial);
            }
        }
    }

    private void pauseGame() {
        activeMode = 1;
        game.pauseTimer();
        gameTimer.stop();

        int total = game.getPuzzle().getSize() * game.getPuzzle().getSize();
        int remainingCells = total - game.getPuzzle().getFilledCount();

        // Share of the non-given cells that are filled, as a percentage. Example: 9x9 gives 81
        // cells; with 30 givens and 50 filled, 31 remain, so 1 - 31/51 rounds to 39.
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
        animator.setObjectValues(0, curProgress);
        animator.setDuration(600L);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // If the arc view or the animated value is not usable, the animation is stopped
                // instead of retrying every frame.
                try {
                    ArcProgress_Soodex progress = findViewById(R.id.gameDP_arcProgress);
                    int userProgress = Integer.valueOf(animation.getAnimatedValue().toString());
                    progress.setProgress(userProgress);
                } catch (Exception e) {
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
        // A load starts only when no AdMob rewarded ad is held. Otherwise the watch button is
        // enabled right away.
        if (rewardedAd == null) {
            loadRewardedVideo(false);
        } else {
            findViewById(R.id.gameDR_ivBtnWatchAd).setEnabled(true);
            ((TextView_Soodex) findViewById(R.id.gameDR_tvBtnWatchAd)).setText(getString(R.string.GO_free));
        }
    }
}
