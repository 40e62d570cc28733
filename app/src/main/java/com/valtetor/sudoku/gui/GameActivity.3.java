package com.valtetor.sudoku.gui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.inputmethod.IMSingleNumber;
import com.valtetor.sudoku.gui.tools.GameTimeFormat;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class GameActivity extends FragmentActivity implements AppRateDialog.AppRaterDialogCallbacks, OnUserEarnedRewardListener, TutorialDialog.TutorialDialog_Callbacks {

	private ViewGroup rootView;
	private GameTimeFormat timeFormat;
	private SudokuBoard board;
	private IMControlPanel controlPanel;
	private IMSingleNumber singleNumberInput;

	private final int firstFixedValue;
	private final int secondFixedValue;
	private final int thirdFixedValue;

	private int rewardLevel;
	private boolean rewardPending;
	private boolean adsPaused;
	private boolean auxiliaryFlag;
	private boolean statusFlag;

	private RewardedInterstitialAd rewardedInterstitialAd;
	private long interstitialLoadTime;

	/**
	 * Moves 0 to 1 when a load starts, 1 to 2 when it loads, 2 to 3 when it is shown, and back to
	 * 0 on dismiss or any failure.
	 */
	private int rewardedInterstitialState; // 0 - not loaded, 1 - loading, 2 - loaded, 3 - shown

	Runnable pendingAction;

	/**
	 * Does nothing for ads-free users, and does nothing unless the state is 0, so a load that is
	 * running, loaded or showing is never restarted.
	 */
	private void loadRewardedInterstitial() {
		if ( UserMgr.isAdsFree() ) return;

		if (this.rewardedInterstitialState==0) {
			try {
				// Failures updating the text are ignored, so a missing view never stops the load.
				TextView_Soodex tvCountdownDescription=this.rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
				tvCountdownDescription.setText(getString(R.string.errmsg_rewarded_noAds));
			}catch (Exception ignore){}

			SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_Loading");
			// Set before any work so a call made during this load returns early.
			this.rewardedInterstitialState = 1;
			this.rewardedInterstitialAd = null;

			getString(R.string.ADMOB_REWARDED_INTERSTITIAL_ID);
			try {
				// A failure here is only logged; loading goes on.
				if (SoodexApp.shouldPrepareAds()) SoodexApp.prepareAds(this);
			} catch (Exception e) {
				SoodexApp.logException(e);
			}

			try {
				TextView_Soodex tvCountdownDescription=this.rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
				tvCountdownDescription.setText(getString(R.string.GO_loadingVideo));
			} catch (Exception ignore) {}

			new AdRequest.Builder().build();

			new RewardedInterstitialAdLoadCallback() {
				@Override
				public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
					rewardedInterstitialState = 2;
					rewardedInterstitialAd = ad;
					rewardedInterstitialAd.setFullScreenContentCallback(new com.google.android.gms.ads.FullScreenContentCallback() {
						@Override
						public void onAdDismissedFullScreenContent() {
							super.onAdDismissedFullScreenContent();
							// Unlike the failed-to-show path, dismissal only resets to 0 and does
							// not start a new load.
							rewardedInterstitialAd = null;
							SoodexApp.getInstance().onFullScreenAdClosed(GameActivity.this, false);
							rewardedInterstitialState = 0;
							SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_onAdDismissedFullScreenContent");
						}

						@Override
						public void onAdFailedToShowFullScreenContent(AdError adError) {
							super.onAdFailedToShowFullScreenContent(adError);
							rewardedInterstitialAd = null;
							// The state must be 0 before the reload call below, or its guard would
							// skip it.
							rewardedInterstitialState = 0;
							loadRewardedInterstitial();
							SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_onAdFailedToShowFullScreenContent " + adError.toString());
						}

						@Override
						public void onAdShowedFullScreenContent() {
							// Removing the pending action before posting it again keeps it from
							// running twice. Example: 5 countdown seconds posts it after 5000 ms.
							rewardPending = false;
							// The reference is cleared on show, so the same ad is never shown
							// twice.
							rewardedInterstitialAd = null;
							rewardedInterstitialState = 3;
							removeHandlerCallbacks(pendingAction);
							getHandler().postDelayed(pendingAction, AdsMgr.rewardedCountdownSeconds*1000);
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
					super.onAdFailedToLoad(loadAdError);
					rewardedInterstitialAd = null;
					rewardedInterstitialState = 0;
					try {
						TextView_Soodex tvCountdownDescription=rootView.findViewById(R.id.gameDRI_tvCountdownDescription);
						tvCountdownDescription.setText(getString(R.string.errmsg_rewarded_noAds));
					} catch (Exception ignore) {}
					SoodexApp.logDebug("ADS_REW_I", "RewardedInterstitial_FailedToLoad Error ("+loadAdError.toString()+")");

					// If the player is waiting on the countdown dialog, it is hidden and the game
					// ends; otherwise a rewarded video is loaded as a fallback.
					View dialogRewardedInterstitial = rootView.findViewById(R.id.game_dialogRewardedInterstitial);
					if (dialogRewardedInterstitial!=null && dialogRewardedInterstitial.getVisibility()==View.VISIBLE) {
						dialogRewardedInterstitial.setVisibility(View.INVISIBLE);
						reportGameOver();
					} else {
						loadRewardedVideo(false);
					}
				}
			};
		}
	}

	/**
	 * A TransitionDrawable shows layer 0 first and fades to layer 1, so expandedSize goes from the
	 * filled star to the off star, and the other case goes the opposite way.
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

}
