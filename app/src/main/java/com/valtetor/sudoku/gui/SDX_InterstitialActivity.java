/*
 * Shows a full-screen ad for another game, chosen by the integer extra "gameID". onCreate reads
 * that id from the intent, or from saved state on recreation, and populateViews fills in the
 * title, description, reviews and icon, and loads a promo image with Glide. A countdown task runs
 * on a Handler: onResume resets it to 6 and posts it, and onPause removes pending ticks. Each tick
 * lowers the counter, and at zero the counter shows "X" and the close button starts closing the
 * activity. Tapping the image or the install button opens the game's store page with tracking
 * data, logs an event and finishes. Back presses are ignored.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.valtetor.library.GamesSoodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.utils.GlideApp;
import com.valtetor.sudoku2.R;

import java.util.Locale;

public class SDX_InterstitialActivity extends FragmentActivity {

	private int gameId=0;
	private int secondsLeft = 0;
	private Handler countdownHandler;
	/**
	 * Ticks once a second: after onResume sets 6, the first run shows 5, and five reposts later
	 * the value 0 turns into "X", so the ad can be closed after about five seconds.
	 */
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			SDX_InterstitialActivity.this.secondsLeft--;
			// Keeps the counter at zero if a tick runs after the end.
			if (SDX_InterstitialActivity.this.secondsLeft<0) {SDX_InterstitialActivity.this.secondsLeft=0;}

			TextView_Soodex target = findViewById(R.id.sdx_interstitial_tvBtnCloseText);
			if (target != null && target.getVisibility()==View.VISIBLE) {
				target.setText(String.valueOf(secondsLeft));

				if (SDX_InterstitialActivity.this.secondsLeft>0) {
					// While counting down, the counter text has no click action.
					target.setOnClickListener(null);
					if (countdownHandler == null) {
						countdownHandler = new Handler();
					}
					// Posts the next tick; only one chain runs, since onPause removes pending
					// ticks before onResume posts a new one.
					countdownHandler.postDelayed(countdownTask,1000);
				} else { //Final state reached
					try {
						target.setText("X");
						findViewById(R.id.sdx_interstitial_btnClose).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								findViewById(R.id.sdx_interstitial_rootView).setVisibility(View.GONE);
								finish();
							}
						});
					} catch (Exception e) {
						SoodexApp.logException(e);
						finish();
					}
				}
			} else { //View missing or hidden
				// Stops the ticks when the counter view is missing or hidden.
				countdownHandler.removeCallbacks(this);
			}
		}
	};
	private GamesSoodex game=null; // set in populateViews()
	private View.OnClickListener installClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SoodexApp.getSoundMgr().playClickSound();

			String uri = "";
			try {
				// Load the Google Play page
				String lang;
				try {
					lang = LanguageMgr.getLanguageCode(SDX_InterstitialActivity.this);
				} catch (Exception e) {
					SoodexApp.logException(e);
					// "na" is sent as the language part of the tracking parameter.
					lang ="na"; // Set a backup value
				}
				// Fills the store URI resource with the game's package name, a source tag, the
				// referrer tag from AdsMgr and a source_language label.
				uri = getString(R.string.MG_googlePlay_URI,
						game.getData(GamesSoodex.DataField.PACKAGE),
						"sdx_"+getString(R.string.MG_source),
						AdsMgr.getReferrerTag(),
						getString(R.string.MG_source) + "_" + lang); // Add analytics tracking data
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(uri));
				// Restricts the intent to the Play Store app; if that app can't handle it,
				// startActivity throws and the catch opens the same URI with any viewer.
				intent.setPackage("com.android.vending");
				startActivity(intent);
			} catch (Exception e) {
				try {
					if (uri != null && uri.length()>0) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
					} else {//Fallback to the developer's profile page
						// Used only when no URI was built, in which case a fixed store developer
						// page opens instead.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
					}
				} catch (Exception e2) {
					SoodexApp.reportException(e2,uri);
				}
			}

			// The event name includes the promoted game's id, so store visits are counted per
			// game.
			FirebaseMgr.logPrefixedEvent("own_adsI_g" + game.getGameId() + "_store",null);

			finish();
		}
	};

	//region Private methods
	/**
	 * Populates the displayed images and text from the <code>gameId</code> value.
	 */
	private void populateViews() {
		try {
			game = new GamesSoodex(this,GamesSoodex.fromOrdinal(gameId),SoodexApp.getGameIdEnum());
		} catch (Exception e) {
			SoodexApp.logException(e);
			// Closes the activity when the game can't be built from gameId.
			finish();
		}

		try {
			((TextView_Soodex) findViewById(R.id.sdx_interstitial_tvGameName)).setText(game.getData(GamesSoodex.DataField.TITLE));
			((TextView_Soodex) findViewById(R.id.sdx_interstitial_tvGameShortDescription)).setText(game.getData(GamesSoodex.DataField.DESCRIPTION));
			((TextView_Soodex) findViewById(R.id.sdx_interstitial_tvGameReviews)).setText(game.getData(GamesSoodex.DataField.REVIEWS));

			((ImageView) findViewById(R.id.sdx_interstitial_ivGameIcon)).setImageResource(game.getIconResId());

			// Locale.ROOT keeps the format independent of the device locale; the image key and a
			// "<language>_ads.png" file name fill the pattern for ad images.
			String url = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.AD), game.getImageKey(), LanguageMgr.getLanguageCode(this)+"_ads.png");
			GlideApp.with(this)
					.load(url)
					.placeholder(game.getIconResId())
					.into((ImageView) findViewById(R.id.sdx_interstitial_ivGameImage));
			findViewById(R.id.sdx_interstitial_ivGameImage).setOnClickListener(installClickListener);

			findViewById(R.id.sdx_interstitial_tvBtnInstall).setOnClickListener(installClickListener);
		} catch (Exception e) {
			SoodexApp.logException(e);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back is disabled; the ad closes only through its close button
	}
	//endregion

	//region Java override Methods
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records the activity's class name with crash reports.
		SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

		LanguageMgr.applyLanguage(this); // Apply the app language

		// The title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keep a static fullscreen status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_sdx_interstitial);

		// A fresh start reads the intent extra, and a recreation uses the saved value; both
		// default to 0.
		if (savedInstanceState==null) {
			Intent intent = getIntent();
			gameId = intent.getIntExtra("gameID",0);
		} else {
			gameId = savedInstanceState.getInt("gameID",0);
		}
		populateViews();
		FirebaseMgr.logPrefixedEvent("ad_backup_int",null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (countdownHandler!=null) {
			countdownHandler.removeCallbacks(countdownTask);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume restarts the full countdown, so leaving and coming back shows the close
		// button only after the whole wait again.
		secondsLeft = 6;
		if (countdownHandler == null) {
			countdownHandler = new Handler();
		}
		countdownHandler.post(countdownTask);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		// Stores gameId so a recreated activity shows the same game.
		outState.putInt("gameID", gameId);
		super.onSaveInstanceState(outState);
	}
	//endregion
}
