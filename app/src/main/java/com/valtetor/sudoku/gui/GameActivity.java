package com.valtetor.sudoku.gui;

import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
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
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.SPMgr;

/**
 * The activity implements the rate-dialog, tutorial-dialog and earned-reward callbacks itself, so
 * it can be passed directly wherever those listeners are expected.
 */
public class GameActivity extends FragmentActivity implements
	AppRateDialog.AppRaterDialogCallbacks,
	OnUserEarnedRewardListener,
	TutorialDialog.TutorialDialog_Callbacks
{
	/** Ticks once per second and refreshes the time display. */
	private final class GameTimer extends Timer {
		/**
		 * GameTimer is a non-static inner class, so it can only be created from a GameActivity
		 * instance and keeps a reference to that activity for as long as it exists.
		 */
		GameTimer() {
			super(1000L);
		}

		@Override
		protected boolean onTick(int count, long time) {
			// The outer instance is named explicitly because this call runs inside the inner timer
			// class.
			GameActivity.this.updateTimeViews();
			return false;
		}
	}

	private SudokuDatabase database;
	private ViewGroup rootLayout;
	private SudokuBoard board;
	private TextView scoreText;
	private TextView infoText;
	private InterstitialAd interstitialAd;
	private IMControlPanel controlPanel;
	private IMControlPanelStatePersister controlPanelStatePersister;
	private IMSingleNumber singleNumberInput;
	private IMNumpad numpad;
	private GameTimer gameTimer;
	private MaxInterstitialAd maxInterstitialAd;
	private int maxInterstitialRetryAttempt;
	private boolean timerVisible;
	private int errorCount;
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
	private Cell selectedCell;
	private ClipDrawable progressDrawable;
	private float[] animationValues;
	GameHintDialog.GameHintDialog_Callbacks hintDialogCallbacks;
	GameHintDialog hintDialog;
	private RewardedAd rewardedAd;
	private MaxRewardedAd maxRewardedAd;
	private View contentView;
	private int gameIndex;
	private SudokuGame game;
	/**
	 * The final fields from here on have no initializer, so the language requires every
	 * constructor to assign each one exactly once. After construction they cannot change.
	 */
	private final String logTag;
	private final int maxMistakes;
	private int[] hintCosts;
	/**
	 * The state, action, reward-type and ad-provider values below are final, while the fields that
	 * hold a current choice (pendingAction, adProvider and the per-ad state fields) are not.
	 */
	private final int stateIdle;
	private final int stateLoading;
	private final int stateLoaded;
	private final int stateShowing;
	private final int stateFailed;
	private final int actionNone;
	private final int actionHint;
	private final int actionUndo;
	private final int actionNewGame;
	private final int actionExit;
	private int pendingAction;
	private final int rewardTypeHint;
	private final int rewardTypeLife;
	private final int rewardTypeStars;
	private final int adProviderAdMob;
	private final int adProviderMax;
	private final int adProviderNone;
	private int adProvider;
	private AppRateDialog appRateDialog;
	private boolean gameStarted;
	private boolean gameFinished;
	private boolean inputLocked;
	private GameTimeFormat gameTimeFormat;
	private int difficulty;
	private int gameMode;
	private String difficultyName;
	private boolean dailyChallenge;
	private String levelTitle;
	private String dateString;
	private boolean soundEnabled;
	private boolean vibrationEnabled;
	private boolean highlightEnabled;
	private MainActivity.InitAdsSDK_Callbacks initAdsCallbacks;
	private int hintsUsed;
	private SudokuGame.SudokuGame_Listener gameListener;
	View.OnClickListener onNumberClickListener;
	View.OnClickListener onToolClickListener;
	View.OnClickListener onMenuClickListener;
	/**
	 * This runnable is final, so it is the same object for the life of the activity. Any handler
	 * it is posted to can therefore find and remove it by that reference.
	 */
	private final Runnable progressRunnable;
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
	private int rewardedInterstitialState;
	Runnable loadInterstitialRunnable;
	private int pendingRewardType;
	private String pendingRewardSource;
	private int pendingRewardAmount;
	private String adPlacement;
	private int gamesPlayedCount;
	private boolean bannerLoaded;
	private int bannerState;
	MaxAdViewAdListener maxBannerListener;
	private long lastBannerRefresh;
	ActivityResultLauncher activityResultLauncher;
}
