package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ironsource.mediationsdk.IronSource;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.BannerView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanelStatePersister;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.gui.tools.Timer;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.QuickGameMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku.utils.DailyChallengeLevelGenerator;
import com.valtetor.sudoku.utils.EventLevelGenerator;
import com.valtetor.sudoku2.R;

public class GameActivity extends FragmentActivity implements
        AppRateDialog.AppRaterDialogCallbacks,
        OnUserEarnedRewardListener,TutorialDialog.TutorialDialog_Callbacks{

    /**
     * Any existing fragment with the same tag is removed in the same transaction, so at most one
     * dialog per tag is shown. Any exception while building or committing returns false instead of
     * crashing.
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
            // show() commits the transaction built above, so the removal, animations and back
            // stack entry all take effect together.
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

        TutorialMgr.setTutorialShown(tutorial);
        resumeGame();

        if(GameSetupMgr.isAutoCompleteEnabled()) {
            if(tutorial == TutorialMgr.Tutorial.AUTO_COMPLETE) {
                // Auto-complete starts 4000 ms after the AUTO_COMPLETE tutorial closes, and only
                // when the setting is on.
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
        SoodexApp.logDebug("ADS_REW_I","RewardedInterstitial_Reward!");

        // rewardPending is set in onSaveInstanceState. From then on the reward is only stored
        // under levelTitle, and onResume grants it.
        if(rewardPending) {
            // handled in onResume
            SoodexApp.getSpMgr().putBoolean(levelTitle,true);
        } else {
            onRewarded();
            loadRewardedInterstitial();
        }
        FirebaseMgr.logEvent("rwd_5_rewarded",null);
    }

    private ViewGroup rootView;
    private SudokuBoard board;
    private IMControlPanel controlPanel;
    private IMControlPanelStatePersister controlPanelPersister;
    private GameTimer gameTimer;
    private TextView infoText;
    private TextView scoreText;
    private SudokuDatabase database;

    void updateTimeViews() {
        // Both views are built from one elapsed time: minutes with a trailing colon in infoText,
        // seconds in scoreText.
        infoText.setText(timeFormat.formatMinutes(game.getElapsedMillis())+":");
        scoreText.setText(timeFormat.formatSeconds(game.getElapsedMillis()));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Only request code 9600 is handled here. The activity is recreated only when the
            // result carries themeChanged=true; a null result does nothing.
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
        // With exactly one mistake in activeMode 0, back shows the rewarded dialog instead of
        // leaving.
        if (game.getMistakes() == 1 && activeMode == 0) {
            showRewardedDialog();

        } else {
            super.onBackPressed();
        }
    }

    /** Creates a new activity. */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        LanguageMgr.applyLanguage(this);
        // requestWindowFeature must run before any content is set, so this stays ahead of
        // initViews().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();
        setTitle(R.string.app_name);

        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.created);
        initialFocusPending = true;

        this.prefs = SoodexApp.getSpMgr();

        // Falls back to a local SPMgr when the app-wide one is not available.
        if (prefs == null) {
            prefs = new SPMgr(this);
        }

        // settings - validation mode
        errorCount = GameSetupMgr.getValidationMode();

        /** open game database */
        database = new SudokuDatabase(this);

        /** game objects */
        gameTimer = new GameTimer();

        AdsMgr.interstitialInterval = FirebaseMgr.getInterstitialInterval();
        AdsMgr.interstitialStartLevel = FirebaseMgr.getInterstitialStartLevel();

        /** game initialization */
        {
            String loadGame = "NULL";
            if (savedInstanceState == null) {

                /** load parameters */
                elapsedSeconds = getIntent().getIntExtra("sudoku_id", 0);
                adShown = getIntent().getBooleanExtra("isDC",false);
                isFinished = getIntent().getBooleanExtra("isEvent",false);

                // The table is chosen before loading. If both extras are true, tbl4 wins because
                // it is set last. The game mode is forced to match the table.
                if (adShown) {
                    database.setTableName("tbl3");

                    // repair game mode
                    if (GameModeMgr.getGameMode() != 3) {
                        SoodexApp.recordCrashMessage("Fixing GameMode " + GameModeMgr.getGameMode() + "->3");
                        GameModeMgr.setGameMode(3);
                    }
                }

                if (isFinished) {
                    database.setTableName("tbl4");
                    // repair game mode
                    if (GameModeMgr.getGameMode() != 4) {
                        SoodexApp.recordCrashMessage("Fixing GameMode " + GameModeMgr.getGameMode() + "->4");
                        GameModeMgr.setGameMode(4);
                    }
                }

                /** load game */
                try {
                    // On failure the level is regenerated from the id and loaded once more.
                    game = database.loadGame(elapsedSeconds);
                }
                catch(Exception e) {
                    FirebaseCrashlytics.getInstance().log("Trying to solve (" + e.getMessage() + ")");
                    try {
                        if(e.getMessage() != null && e.getMessage().contains("no such table")) {
                            // missing table -> reset the database
                            DBManager.getInstance().resetDatabase();
                        }

                        // Daily challenge and event ids are split as decimal digits, e.g. 12340507
                        // gives 1234, 5 and 7. Ids with fewer than eight digits throw here and end
                        // in finish() below.
                        if (adShown) {
                            DailyChallengeLevelGenerator dailyChallengeLevelGenerator = new DailyChallengeLevelGenerator(
                                    Integer.valueOf(String.valueOf(elapsedSeconds).substring(0, 4)),
                                    Integer.valueOf(String.valueOf(elapsedSeconds).substring(4, 6)));
                            dailyChallengeLevelGenerator.generateLevel(UserMgr.getUserLevel(), Integer.valueOf(String.valueOf(elapsedSeconds).substring(6, 8)), "NULL");
                        }
                        else if(isFinished) {
                            int [] unlockedLevels = SoodexApp.getEventMgr().loadSavedState();

                            // re-gen event levels
                            if(unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] < 1 ||
                                    unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] > 5) {
                                unlockedLevels[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] = UserMgr.getDefaultDifficulty();
                            }

                            EventLevelGenerator eventLevelGenerator = new EventLevelGenerator(
                                    Integer.valueOf(String.valueOf(elapsedSeconds).substring(0, 4)),
                                    EventMgr.EventId.values()[Integer.valueOf(String.valueOf(elapsedSeconds).substring(4, 6))]);

                            eventLevelGenerator.generateLevel(Integer.valueOf(String.valueOf(elapsedSeconds).substring(4, 6)),
                                    Integer.valueOf(String.valueOf(elapsedSeconds).substring(6, 8)),unlockedLevels[1],"NULL");
                        }
                        else if(elapsedSeconds > 0) {
                            // A positive id regenerates that level; id 0 creates a quick game
                            // instead.
                            DBManager.getInstance().regenerateLevel(elapsedSeconds); // re-generate level if something is wrong
                        }
                        else {
                            QuickGameMgr.createQuickGame(this,GameModeMgr.getQuickGameMode());
                        }

                        // reload
                        game = database.loadGame(elapsedSeconds);

                    } catch (Exception e2) {
                        SoodexApp.reportException(e2, "2nd try!");
                        SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                        finish();
                        return;
                    }

                }

                /** bundle from intent */
                if (getIntent().getBooleanExtra("restartSudoku", false)) {
                    game.resetGame();
                }

                // doNotPause lets the first onResume resume the game instead of pausing it; it is
                // cleared at the end of onResume.
                isAdLoaded = getIntent().getBooleanExtra("doNotPause", false);
            }
            // restore game
            else {

                // These keys must match the ones written in onSaveInstanceState.
                activeMode = savedInstanceState.getInt("gameStatus", 0);
                hintsUsed = savedInstanceState.getInt("musicTrack", 0);

                adShown = savedInstanceState.getBoolean("isDailyChallenge", false);
                isFinished = savedInstanceState.getBoolean("isEvent", false);

                if (adShown) {
                    database.setTableName("tbl3");
                }

                if (isFinished) {
                    database.setTableName("tbl4");
                }

                // The game and its timer are restored from the bundle only when no game object
                // exists yet.
                if (game == null) {
                    game = new SudokuGame(this);
                    game.restoreState(savedInstanceState);
                    gameTimer.restoreState(savedInstanceState);
                }
                // After a restore, the first onResume in mode 0 resumes instead of pausing.
                isAdLoaded = true;
                // elapsedSeconds is taken from the restored game's level id.
                elapsedSeconds = game.getLevelId();
            }

            try {
                SoodexApp.logDebug("SudokuGame","World: " + String.valueOf(game.getDifficulty() + "  Level: " + String.valueOf(game.getLevel())));
            }
            catch(Exception ignore) {

            }

            // Set validation mode
            try {
                game.setValidationMode(this.errorCount);
            }
            catch(Exception e) {
                SoodexApp.reportException(e,"SavedInstance: " + (savedInstanceState != null ? "NOT NULL" : loadGame)  + " isDC: " + adShown + " isEvent:" + isFinished + " GameMode: " + GameModeMgr.getGameMode() + " Level: " + String.valueOf(elapsedSeconds));
                showToast(MainActivity.MsgType.ERROR,getString(R.string.errmsg_Database));
                restartActivity();
            }
        }

        flagW = SoodexApp.getSpMgr().getBoolean("spupg175", false);

        /** activity initialization */
        {
            adsInitialized = MainActivity.isAdsSdkReady();
            if (!adsInitialized) {
                MainActivity.initAdsSdk(this, adsInitCallback);
            }

            // The state is read before the views are built. The switch below may update it: state
            // 2 makes the board read-only, and each of states 0, 3 and 4 skips the update for one
            // errorCount value.
            gameState = game.getGameState();
            initViews();

            switch (gameState) {
                case 0:
                    if (errorCount != 1) {
                        game.updateGameState();
                        UserStatsMgr.updateStats(GameModeMgr.getGameMode());
                    }
                    break;
                case 1:
                    isAdLoaded = true;
                    game.updateGameState();
                    UserStatsMgr.updateStats(GameModeMgr.getGameMode());
                    SoodexApp.initSpMgr(this).putBoolean("sp26",true);
                    if (GameSetupMgr.getValidationMode() != 1) {
                        showValidationWarning();
                    }
                    break;
                case 2:
                    board.setReadOnly(true);
                    break;
                case 3:
                    if (errorCount != 2) {
                        game.updateGameState();
                        UserStatsMgr.updateStats(GameModeMgr.getGameMode());
                    }
                    break;
                case 4:
                    if (errorCount != 3) {
                        game.updateGameState();
                        UserStatsMgr.updateStats(GameModeMgr.getGameMode());
                    }
                    break;
            }
        }

        /** register callbacks */
        game.setListener(gameListener);
        // Any mistake at creation sets mistakeFlag to 1.
        if (game.getMistakes() > 0) {
            mistakeFlag = 1;
        }

        overlayView = findViewById(R.id.game_bannerSoodex);
        try {
            ((BannerView_Soodex)overlayView).setExcludedGame(SoodexApp.getCurrentGameId());
        }
        catch(Exception e) {
            SoodexApp.logException(e);
        }

        // ========== initialize interstitial ad / rewarded video ============================================
        if (!AppRateDialog.isRateDialogDue(this)) {
            // An interstitial is prepared only when no rate dialog is due, the game is not in
            // state 2, and the filled cells reach the remote minimum.
            if ((game.getGameState() != 2) && (game.getPuzzle().getFilledCellCount() >= FirebaseMgr.getInterstitialMinProgress(this)))
                maybeLoadInterstitial();
        }

        // Rewarded video is loaded for 0, 1 or 3 mistakes, each gated by its own location; 2
        // mistakes uses the rewarded interstitial below.
        if( (game.getMistakes() == 0 && AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.STATUS_BAR)) ||
                (game.getMistakes() == 1 && AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.EXIT_2_STARS)) ||
                (game.getMistakes() == 3 && AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.GAME_OVER)) ) {
            loadRewardedVideo(false);
        }

        if(FirebaseMgr.isRewardedInterstitialEnabled() && game.getMistakes() == 2) {
            loadRewardedInterstitial();
        }
        // ===================================================================================================
    }

    @Override
    protected void onDestroy() {
        // Ad views are destroyed before super.onDestroy().
        if (adView != null) {
            adView.destroy();
        }
        if (maxAdView != null) {
            maxAdView.destroy();
        }
        super.onDestroy();

        AdsMgr.onActivityDestroyed(AdsMgr.CallingActivity.GAME);

        // Closes the database and drops all pending handler work, so no posted runnable runs after
        // destroy. Failures are only logged.
        try {
            database.close();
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
            SoodexTools.unbindDrawables(v);
        }
        catch (Exception e) {

        }

        System.gc();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The flag and destroyed status are set before super processes the back key.
                markSp26Flag();
                SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.destroyed);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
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

        // Game progress is saved on every pause, and a failed save shows an error toast. The
        // control panel is paused before its state is persisted.
        if (!database.update2(game)) {
            showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
        }

        gameTimer.stop();
        controlPanel.pause();
        controlPanelPersister.saveState(controlPanel);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IronSource.onResume(this);
        adsPaused = false;

        hideSystemUi();

        if (adView != null) {
            adView.resume();
        }
        if (maxAdView != null) {
            maxAdView.startAutoRefresh();
        }

        // reward earned while the instance state was saved
        if(SoodexApp.getSpMgr().getBoolean(levelTitle,false)) {
            onRewarded();
            FirebaseMgr.logEvent("rwd_by_workaround_errors_" + String.valueOf(game.getMistakes()),null);
        }

        if(!CoinMgr.isAdFree()) {
            // Three booleans joined as "a|b|c", each defaulting to true, e.g. "true|false|true".
            // They are applied only when the user is not ad-free.
            String flags = SoodexApp.getSpMgr().getBoolean("sp_g004",true) + "|" + SoodexApp.getSpMgr().getBoolean("sp_g003",true) + "|" + SoodexApp.getSpMgr().getBoolean("sp_g002",true);
            game.loadUnlockFlags(flags);
            board.setLevelHints(game.getUnlockFlags());
        }

        gameState = game.getGameState();
        // No music plays in state 2.
        if (gameState != 2) {
            SoodexApp.getSoundMgr().playMusic(getSoundMode());
        }
        applySettings();
        // activeMode picks what the user sees on return: 0 pauses or resumes, 1 pauses, 2 and 4
        // reopen their reward UI, and 12 keeps both timers stopped.
        switch (activeMode) {
            case 0:
                if (!isAdLoaded && game.getGameState() != 1 && game.getGameState() != 2){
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
            case 12:
                game.pauseTimer();
                gameTimer.stop();
                break;
        }

        isAdLoaded = false;

        // Reload the rewarded ad once it has grown stale
        try {
            // Age is in whole seconds, e.g. loaded 3,700,000 ms ago gives 3700, which reloads when
            // the expiry is 3600. Nothing happens while no load time is recorded.
            if(rewardedAd != null && adLoadedTime > 0 && ( ((System.currentTimeMillis() - adLoadedTime )/1000) > FirebaseMgr.getRewardedExpirySeconds())) {
                loadRewardedVideo(true);
            }
        }
        catch(Exception e) {
            SoodexApp.logException(e);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("gameStatus", activeMode);
        outState.putInt("musicTrack",hintsUsed);

        outState.putBoolean("isDailyChallenge",adShown);
        outState.putBoolean("isEvent",isFinished);

        super.onSaveInstanceState(outState);

        // The view timer always stops. The game timer is paused only in states 0, 3 and 4, before
        // the game state is written to the bundle.
        gameTimer.stop();

        if (game.getGameState() == 0 || game.getGameState() == 3 || game.getGameState() == 4) {
            game.pauseTimer();
        }

        // save state
        game.saveState(outState);
        gameTimer.saveState(outState);

        // Unless adState is 3, any reward arriving after this point is deferred to onResume.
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

        if (hasFocus) {
            // While initialFocusPending is set, each focus gain clears FLAG_FORCE_NOT_FULLSCREEN
            // after 1000 ms and re-lays out the root.
            if (initialFocusPending) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        GameActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                        GameActivity.this.rootView.requestLayout();
                    }
                }, 1000);
            }
            // System bars can reappear when focus changes, so they are hidden again on every focus
            // gain.
            hideSystemUi();
        }
    }

    void loadMaxBanner() {
        SoodexApp.logDebug("ADS_BAN", "Max Banner_loadAttempt #" + AdsMgr.getBannerLoadAttempts());
        // The banner replaces every view in LL_buttons, at the height taken from the dimension
        // resource.
        maxAdView = new MaxAdView(getString(R.string.APPLOVIN_BANNER_ID), this);
        maxAdView.setListener(bannerListener);
        int height = getResources().getDimensionPixelSize(R.dimen.applovin_max_banner_height);
        maxAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
        LL_buttons.removeAllViews();
        LL_buttons.addView(maxAdView);
    }

    void loadMaxInterstitial() {
        maxInterstitialAd = new MaxInterstitialAd(getString(R.string.APPLOVIN_INTERSTITIAL_ID), this);
        maxInterstitialAd.setListener(interstitialListener);
        SoodexApp.logDebug("ADS_INT", "Max Interstitial load");
    }

    /** private objects */
    private final int boardSize;
    private GameTimeFormat timeFormat;
    private SPMgr prefs;
    private LinearLayout LL_buttons;

    private AdView adView;
    private MaxAdView maxAdView;
    private MaxInterstitialAd maxInterstitialAd;
    private RewardedAd rewardedAd;
    private View overlayView;
    private boolean initialFocusPending;

    private int elapsedSeconds;
    private boolean isFinished;

    private SudokuGame game;
    private int gameState;

    private int hintsUsed;
    private int mistakeFlag;
    private int activeMode;
    private final int codeQ;
    private final int codeNone;
    private boolean adShown;
    private int errorCount;
    private boolean rewardPending;
    private String levelTitle;
    private boolean flagW;
    private boolean isAdLoaded;
    private boolean adsPaused;

    private int adState;
    private long adLoadedTime;
    private boolean adsInitialized;
    private MainActivity.InitAdsSDK_Callbacks adsInitCallback;

    private SudokuGame.SudokuGame_Listener gameListener;
    private final Runnable autoCompleteRunnable;
    Runnable pendingAction;
    Runnable adReloadRunnable;
    MaxAdListener interstitialListener;
    MaxAdViewAdListener bannerListener;
    private long lastTimestamp;
    ActivityResultLauncher activityResultLauncher;

    /**
     * Fires once per 1000 ms and refreshes the time views on each tick.
     */
    private final class GameTimer extends Timer {
        GameTimer() {
            super(1000L);
        }

        @Override
        protected boolean onTick(final int derivedTicks, final long deltaMillis) {
            GameActivity.this.updateTimeViews();
            return false;
        }
    }


}
