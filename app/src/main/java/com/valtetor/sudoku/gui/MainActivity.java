/*
 * Runs the app's main menu activity. On creation it starts Firebase and applies any data
 * migrations owed since the last stored build number. It starts the ads SDK when consent is
 * already known, then shows either the splash fragment or the main fragment. Consent flows from
 * requestConsentUpdate through the UMP form or the custom consent dialog into
 * consentCheckCallback, which starts the ads SDK and either moves on to the main screen or signs
 * in to Play Games. Server work runs as headless task fragments added by runTaskFragment, which
 * throttles them by tag; each task reports back through onTaskStarted and onTaskResult, which
 * drive the sync icon and toasts. The activity also keeps interstitial and rewarded ad state for
 * either AdMob or AppLovin MAX, and holds a game intent until an interstitial or its fallback has
 * finished.
 */
package com.valtetor.sudoku.gui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.apkmanager.dialog.abror;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.FacebookSdk;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.Button_Soodex;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.ConsentMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku.tasks.TF_mapsCache;
import com.valtetor.sudoku.tasks.TF_masterLevelsCache;
import com.valtetor.sudoku.tasks.TF_ownAdsCache;
import com.valtetor.sudoku.tasks.TF_ws;
import com.valtetor.sudoku.tasks.TF_wsDeleteAccount;
import com.valtetor.sudoku.tasks.TF_wsHandShake;
import com.valtetor.sudoku.tasks.TF_wsLinkAccount;
import com.valtetor.sudoku.tasks.TF_wsNewPurchase;
import com.valtetor.sudoku.tasks.TF_wsSyncCoins;
import com.valtetor.sudoku.tasks.TF_wsSyncDCProgress;
import com.valtetor.sudoku.tasks.TF_wsSyncEvent;
import com.valtetor.sudoku.tasks.TF_wsSyncGameProgress;
import com.valtetor.sudoku.tasks.TF_wsSyncUser;
import com.valtetor.sudoku.tasks.TF_wsVerifyAccount;
import com.valtetor.sudoku.tasks.TF_wsVerifyMail;
import com.valtetor.sudoku.utils.IABTCF_helper;
import com.valtetor.sudoku.utils.UserEventData;
import com.valtetor.sudoku.utils.billing.BillingManager;
import com.valtetor.sudoku.utils.notification.NotiMgr;
import com.valtetor.sudoku2.R;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Task fragments report to this activity through the TF_ws.TaskCallbacks methods (onTaskStarted,
 * onTaskResult, onTaskCancelled), and a game mode dialog reports through onDismissed.
 */
public class MainActivity extends FragmentActivity implements TF_ws.TaskCallbacks, GameModeDialog.GameModeDialogCallbacks {

	// Private
	private View loadingLayout; // Loading overlay layout
	/**
	 * Read from the launch intent's "type" extra only on a fresh start. It is compared with
	 * NotiMgr.type.DAILY's ordinal to push the daily challenge map over the main fragment, then
	 * reset to -1 so the map opens once.
	 */
	private int pendingNotiType = -1; // The event pending type (if is started by a notification)
	/**
	 * Game intent held by showInterstitialAd while an ad runs; resumePendingAction starts it once
	 * the ad, the fallback ad or the skip path has finished.
	 */
	private Intent pendingIntent;
	/**
	 * Used as the request code of the Play services error dialog, so onActivityResult can retry a
	 * silent sign-in when that dialog returns.
	 */
	public static int signInRequestCode = 9001; // Request code for signIn resolution activity
	/**
	 * Set after the first server result of -3 with code 100, so that dialog is shown at most once
	 * for each activity instance.
	 */
	private boolean mvcDialogShown = false;
	/**
	 * When true, showMainScreen opens the store update dialog after the main fragment is placed.
	 */
	private boolean pendingUpdateDialog = false;
	/**
	 * Set by the build 230 migration in checkVersionChange, so showMainScreen offers the
	 * link-account dialog once the main fragment is up.
	 */
	private boolean pendingLinkDialog = false;
	/**
	 * Created lazily by getHandler and then reused for every delayed runnable in this activity.
	 */
	private Handler handler;
	private View toastView; // Toast
	/**
	 * Static, so the ready state survives activity recreation. It is set true by the AdMob or MAX
	 * initialization callback and gates every rewarded and interstitial load, and the re-init in
	 * consentCheckCallback.
	 */
	static boolean adsSdkReady;
	/**
	 * True between onPause and onResume. replaceFragment, runTaskFragment, onTaskResult and
	 * showToast drop their work while it is set.
	 */
	private boolean isPaused = false;
	/**
	 * Frame animation of the sync icon while a task runs. updateSyncStatus shows the result icon
	 * and toast only while this is non-null, and onPause clears it.
	 */
	private AnimationDrawable syncAnimation; // Animation for Sync indicator
	/**
	 * Set in onCreate and nulled in onDestroy; requestConsentUpdate sets it back to the activity
	 * if it finds it null.
	 */
	private Context context; // Activity Context
	/**
	 * Maps a task tag to the System.currentTimeMillis value of its last launch; canRunTask reads
	 * it to refuse relaunches within 5000 ms.
	 */
	private HashMap taskLastRun = new HashMap(); // Check for sync recency
	/**
	 * Language code captured in onCreate and onResume; checkLanguageChange compares it with the
	 * current setting to decide whether to recreate.
	 */
	private String language;
	/**
	 * UMP consent state fetched by requestConsentUpdate or initConsentForm; logConsentToAnalytics
	 * and loadConsentForm read its status.
	 */
	private ConsentInformation consentInformation;
	private FirebaseRemoteConfig remoteConfig;
	/**
	 * Nulled when the referrer service disconnects, so the setup callback skips reading from a
	 * dead client.
	 */
	private InstallReferrerClient referrerClient;

	// Google User Messaging Platform
	private ConsentForm consentForm;
	/**
	 * Final step of each consent path: requestConsentUpdate, loadConsentForm on failure, and
	 * onConsentClosed. With consent it starts the ads SDK if needed. If the splash fragment is
	 * still attached it moves to the main screen; otherwise the main screen is already up, and it
	 * only attempts a Play Games sign-in when ads are allowed. Without consent it reopens consent
	 * dialog type 1, so the user cannot get past consent.
	 */
	private ConsentCheck_callbacks consentCheckCallback = new ConsentCheck_callbacks() {

		@Override
		public void onConsentChecked(boolean consentOK) {
			if (consentOK) {
				if (!adsSdkReady) {
					initAdsSdk(MainActivity.this, initAdsCallbacks);
				}
				// "css.g_SF" is the tag onCreate gives the SplashFragment, so a hit here means
				// startup has not reached the main screen yet.
				SplashFragment splashFragment = (SplashFragment) getSupportFragmentManager().findFragmentByTag("css.g_SF");
				if (splashFragment != null) {
					showMainScreen(0);
				} else {
					if (SoodexApp.isAdsAllowed()) {
						signInPlayGames(false);
					}
				}
			} else {
				// NO consent shown, so you need to prompt for ads again
				showConsentDialog(1);
			}
		}
	};
	/**
	 * Counts observeBilling retries while the app instance is null. The pre-increment against 5
	 * allows four delayed retries: counts 1 to 4 retry, and 5 stops.
	 */
	private int billingRetryCount;
	/**
	 * Prefix for consent analytics event names. requestConsentUpdate switches it to "gdpr_fc_"
	 * once the custom dialog follows a partial GDPR consent, so later events carry that path.
	 */
	private String gdprPrefix = "gdpr_";

	// ----------------------------------------

	public void syncCoins() {
		// Only registered players (index above 0) with an unsent coin delta push coins.
		// runTaskFragment still throttles the tag and skips it while the same task runs.
		if (UserMgr.getPlayerIndex() > 0) {
			if (UserMgr.getCoinDelta() > 0) {
				runTaskFragment(new TF_wsSyncCoins(), "css.t_WSSC");
			}
		}
	}

	/**
	 * Reads the install referrer once per install; the "sp_insref001" flag is set after a
	 * successful read, so later starts skip this. The query string becomes an event name: "fo"
	 * plus each utm_source and utm_medium value. For example,
	 * "utm_source=news-letter&utm_medium=email" gives "news_letter", cut to 10 characters as
	 * "news_lette", and then "fo_news_lette_email".
	 */
	private void initInstallReferrer() {
		if (!SoodexApp.getSpMgr().getBoolean("sp_insref001", false)) {
			try {
				referrerClient = InstallReferrerClient.newBuilder(MainActivity.this).build();
				referrerClient.startConnection(new InstallReferrerStateListener() {
					@Override
					public void onInstallReferrerSetupFinished(int responseCode) {
						// Only the OK response reads the referrer and sets the done flag.
						// FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE just log, so the next
						// onCreate tries again.
						switch (responseCode) {
							case InstallReferrerClient.InstallReferrerResponse.OK:
								// Connection established.
								try {
									if (referrerClient != null) {
										ReferrerDetails response;
										response = referrerClient.getInstallReferrer();

										SoodexApp.logDebug("css.g_MA_referrer", response.getInstallReferrer().toString());
										// Parameters are split on "&", and only those containing
										// "utm_source=" or "utm_medium=" add a part to the event
										// name.
										String[] parames = response.getInstallReferrer().split("&");
										String evento = "fo";
										for (String valor : parames) {
											String apoyo = null;
											if (valor.contains("utm_source=")) {
												apoyo = valor.replace("utm_source=", "");
												// A source value beginning with "sdx" also stores
												// the "sp_ref001" flag.
												if (apoyo.substring(0, 3).equals("sdx")) {
													SoodexApp.getSpMgr().putBoolean("sp_ref001", true);
													apoyo.replace("sdx_", "");
												}
											} else if (valor.contains("utm_medium=")) {
												apoyo = valor.replace("utm_medium=", "");
											}
											// Dashes and encoded spaces become underscores and
											// parentheses are dropped, keeping the value usable in
											// an event name; each part is capped at 10 characters.
											if (apoyo != null && apoyo.length() > 0) {
												apoyo = apoyo.replace("-", "_");
												apoyo = apoyo.replace("%20", "_");
												apoyo = apoyo.replace(")", "");
												apoyo = apoyo.replace("(", "");
												if (apoyo.length() > 10) {
													apoyo = apoyo.substring(0, 10);
												}
												evento = evento + "_" + apoyo;
											}
										}
										// Marked done even when no utm part was found, so a
										// referrer without them is not read again.
										SoodexApp.getSpMgr().putBoolean("sp_insref001", true);
										// The event is only logged when at least one part was
										// appended, since "fo" alone is 2 characters.
										if (evento != null && evento.length() > 2) {
											FirebaseMgr.logEvent(evento, null);
										}
									}
								} catch (Exception e) {
									SoodexApp.logException(e);
								} finally {
									// The finally block closes the client after a single read,
									// whether or not parsing succeeded.
									try {
										if (referrerClient != null) {
											referrerClient.endConnection();
										}
									} catch (Exception e) {
										// do nothing
									}
								}
								break;
							case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
								SoodexApp.logDebug("css.g_MA_referrer", "FEATURE_NOT_SUPPORTED");
								break;
							case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
								SoodexApp.logDebug("css.g_MA_referrer", "SERVICE_UNAVAILABLE");
								// Connection couldn't be established.
								break;
						}
					}

					@Override
					public void onInstallReferrerServiceDisconnected() {
						referrerClient = null;
					}
				});
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}

	/**
	 * Builds the store update dialog from the shared two-button layout. The second button opens
	 * the store listing and then closes the activity; the first button only dismisses. Nothing is
	 * shown when createDialog returns null.
	 */
	public void showUpdateDialog() {
		final Dialog dialog = SoodexApp.createDialog(MainActivity.this);
		if (dialog != null) {
			((TextView_Soodex) dialog.findViewById(R.id.dialog2b_tvTitle)).setText(getString(R.string.NV_title));
			((TextView_Soodex) dialog.findViewById(R.id.dialog2b_description)).setText(getString(R.string.NV_description));
			((Button_Soodex) dialog.findViewById(R.id.dialog2b_btn2)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					// With no network, a toast is shown and the dialog stays open.
					if (SoodexApp.isNetworkAvailable()) {
						Intent intent = null;
						try {
							// The store intent is started from the application context, which
							// needs FLAG_ACTIVITY_NEW_TASK; the market: URI is tried first.
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackage()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplication().startActivity(intent);
						} catch (Exception e) {
							// When no handler accepts the market: URI, the same intent, flag
							// included, is retried with the web URL. If that also fails, the
							// dialog closes and the activity stays open.
							try {
								intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackage()));
								getApplication().startActivity(intent);
							} catch (Exception e2) {
								dialog.dismiss();
								return;
							}
						}
						// closeActivity runs only after a store page was launched, so the user
						// returns to a fresh start.
						dialog.dismiss();
						closeActivity();
					} else {
						Toast.makeText(MainActivity.this, R.string.errmsg_NoInternet, Toast.LENGTH_LONG).show();
					}
				}
			});
			((Button_Soodex) dialog.findViewById(R.id.dialog2b_btn1)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoodexApp.getSoundMgr().playClickSound();
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * With animated set, it slides the icon in with ani_right_in and keeps it visible. Without it,
	 * result codes 0 and 1 slide the icon out and hide it. Any other code loads no animation, so
	 * the icon is left as it is.
	 */
	private void animateSyncIcon(boolean animated, int resultCode) {
		if (isFinishing()) {
			return;
		}
		try {
			ImageView syncIcon = (ImageView) findViewById(R.id.main_ivSync);
			Animation animation = null;
			int visibility = View.VISIBLE;
			if (animated) {
				try {
					animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.ani_right_in);
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			} else {
				if (resultCode == 1 || resultCode == 0) {
					try {
						animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.ani_right_out);
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
					visibility = View.INVISIBLE;
				}
			}
			// The activity may be finishing by the time this runs from the Timer path, so the
			// check is repeated before touching the view.
			if (animation != null && !isFinishing() && syncIcon != null) {
				try {
					syncIcon.startAnimation(animation);
					syncIcon.setVisibility(visibility);
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Clearing the initialized flag makes the next onCreate take the splash path instead of
	 * jumping straight to the main fragment.
	 */
	private void closeActivity() {
		SoodexApp.setAppInitialized(false);
		MainActivity.this.finish();
	}

	/**
	 * Called only on first run from checkVersionChange: it records a zero level range and a
	 * zero-games event, and marks Play Games ready.
	 */
	private void logInitialEvents() {
		FirebaseMgr.setUserProperty("level_range", "0");
		FirebaseMgr.logEvent("sdx_gamesWon_0", null);
		SoodexApp.markPlayGamesReady();
	}

	/**
	 * Check with server for cloud adquired Products
	 */
	private void submitNewPurchase() {
		// The task is only launched, under tag "TFwsNP", when it reports isComplete().
		TF_wsNewPurchase task = new TF_wsNewPurchase();
		if (task.isComplete()) {
			runTaskFragment(task, "TFwsNP");
		}
	}

	/**
	 * Loads the player's all-time public score for the tier's leaderboard and compares it with the
	 * local score. For example, local 1500 against board 1200 submits 1500; local 1200 against
	 * board 1500 copies 1500 into the local record; equal scores do nothing. If no board score can
	 * be read, previousScore stays 0, so any positive local score is submitted.
	 */
	private void submitLeaderboardScore(int levelTier) {
		// The two listed account keys make real false: a higher board score is still copied
		// locally for them, but nothing is ever submitted.
		boolean real = !("g00000000000000000001".equals(UserMgr.getAccountKey()) || "g00000000000000000002".equals(UserMgr.getAccountKey()));
		String leaderboardId = LevelMgr.getLeaderboardId(context, levelTier);
		final int score = UserMgr.getDifficultyScore(levelTier);
		if (leaderboardId != null && SoodexApp.isPlayGamesReady()) {
			try {
				PlayGames.getLeaderboardsClient(MainActivity.this).loadCurrentPlayerLeaderboardScore(leaderboardId, com.google.android.gms.games.leaderboard.LeaderboardVariant.TIME_SPAN_ALL_TIME, com.google.android.gms.games.leaderboard.LeaderboardVariant.COLLECTION_PUBLIC).addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardScore>>() {
					@Override
					public void onComplete(@NonNull Task<AnnotatedData<LeaderboardScore>> task) {
						if (task.isSuccessful()) {
							try {
								if (MainActivity.this != null) {
									// Stays 0 when the result holds no score, so reading the score
									// errors out into the empty catch.
									int previousScore = 0;
									try {
										LeaderboardScore scoreObject = task.getResult().get();
										previousScore = (int) scoreObject.getRawScore();
									} catch (Exception ignored) {
									}
									if (score > previousScore) {
										if (real) {
											PlayGames.getLeaderboardsClient(MainActivity.this).submitScore(leaderboardId, score);
										}
										SoodexApp.logDebug("GS_LEADERBOARDS", "Update score to leaderboard: " + leaderboardId + " Score:" + score);
									} else if (score < previousScore) {
										UserMgr.updateDifficultyScore(levelTier, previousScore);
									}
								}
							} catch (Exception e) {
								SoodexApp.logException(e);
							}

						} else {
							// handle error
							if (task.getException() != null && task.getException().getMessage() != null && !task.getException().getMessage().equals("26504: NETWORK_ERROR_NO_DATA")) {
								SoodexApp.reportException(task.getException(), "Leaderboards");
								showToast(MsgType.ERROR, String.format(getString(R.string.errmsg_leaderboard_failed), getString(R.string.errmsg_network_error)));
							}
						}
					}
				});
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}

	/**
	 * Check for delays in user action
	 */
	private void checkInactivityReminder() {
		try {
			long lastSyncTime = SoodexApp.getLastSyncTime();
			long lastActivity = SoodexApp.initSpMgr(MainActivity.this).getLong("sp5", 0);
			long diff = ((lastSyncTime - lastActivity) / 60000); // in minutes
			// A sync with no recorded activity counts as exactly 1380 minutes, so it triggers the
			// reminder. When both values are 0, diff stays 0 and nothing happens.
			if (lastActivity == 0 && lastSyncTime > 0) {
				diff = 23 * 60;
			}
			if (diff >= 60 * 23) {
				MainFragment main = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
				if (main != null) {
					main.setupDailyPrizeDialog(null);
				} else {
					SoodexApp.initSpMgr(MainActivity.this).putBoolean("sp7", true);
				}
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Created on first use with the calling thread's looper and reused afterwards.
	 */
	private Handler getHandler() {
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}

	/**
	 * Aplicar configuración de consentimiento a Firebase.
	 */
	private void logConsentToAnalytics() {
		try {
			Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);

			consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
			consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
			consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.GRANTED);
			FirebaseAnalytics.ConsentStatus personalization = FirebaseAnalytics.ConsentStatus.GRANTED;
			if (consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
					&& IABTCF_helper.getAdConfiguration(MainActivity.this) != IABTCF_helper.AdConfiguration.FULL) {
				personalization = FirebaseAnalytics.ConsentStatus.DENIED;
			}
			consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, personalization);
			FirebaseAnalytics.getInstance(MainActivity.this).setConsent(consentSettings);

		} catch (Exception e) {
			SoodexApp.reportException(e, "css.g_MA");
		}
	}

	/**
	 * Sticky immersive full screen; onWindowFocusChanged re-applies it each time the window
	 * regains focus.
	 */
	private void hideSystemUi() {
		// Set the IMMERSIVE flag.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	// Tapping the loading overlay hides it after a short delay
	private void setupLoadingOverlay() {
		// The overlay's tag is an integer text: 0 is reset, 1 means tapped. showInterstitialAd and
		// onResume write it back to 0.
		loadingLayout = findViewById(R.id.mainActivity_layLoading);
		loadingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag must parse as an integer; a non-numeric tag throws here in the click
				// handler.
				if (Integer.parseInt(v.getTag().toString()) == 0) {
					v.setTag(1);
				}
				// Each tap posts its own 4000 ms hide, so repeated taps queue several hides, and
				// each one also resets the tag to 0.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							loadingLayout.setVisibility(View.GONE);
							loadingLayout.setTag(0);
						} catch (Exception e) {
							SoodexApp.logException(e);
						}
					}
				}, 4000);
			}
		});
	}

	/**
	 * Clears the initialized flag so the new instance starts from the splash fragment; the zero
	 * transition hides the swap.
	 */
	public void restartActivity() {
		SoodexApp.setAppInitialized(false);
		finish();
		startActivity(getIntent());
		overridePendingTransition(0, 0);
	}

	/**
	 * Returns true when an entry was popped. If popping throws, the exception is logged, the
	 * activity restarts, and false is returned.
	 */
	public boolean popBackStackIfAny() {
		try {
			return getSupportFragmentManager().popBackStackImmediate();
		} catch (Exception e) {
			SoodexApp.logException(e);
			restartActivity();
			return false;
		}
	}

	public interface ConsentCheck_callbacks {
		void onConsentChecked(boolean consentOK);
	}

	/**
	 * Static so it can be called with any context. Consent is pushed to partner SDKs before
	 * initialization. On the AdMob path, Firebase config loads and the Mobile Ads SDK starts on a
	 * new thread; on the MAX path, AppLovin starts with the "max" mediation provider. Both set
	 * adsSdkReady in their callbacks. A null context or an exception reports onFailure, and
	 * initAdsCallbacks turns that into up to four retries.
	 */
	public static void initAdsSdk(Context context, InitAdsSDK_Callbacks callback) {
		if (context == null) {
			if (callback != null) {
				callback.onFailure();
			}
			return;
		}
		try {
			applyConsentToSdks(context);

			if (!AdsMgr.isMaxMediation()) {
				// Admob
				SoodexApp.loadFirebaseConfig();
				new Thread(() -> {
					initMobileAds(callback);
				}).start();
			} else {
				// Applovin Max
				AppLovinSdk.getInstance(context).setMediationProvider("max");
				AppLovinSdk.initializeSdk(context, new AppLovinSdk.SdkInitializationListener() {
					@Override
					public void onSdkInitialized(final AppLovinSdkConfiguration config) {
						adsSdkReady = true;
						AdsMgr.onMaxInitialized();
						// The app's mute state is copied into the AppLovin settings once MAX is
						// ready.
						if (SoodexApp.getSoundMgr().isMuted()) {
							AppLovinSdk.getInstance(SoodexApp.getAppContext()).getSettings().setMuted(true);
						}
						SoodexApp.logDebug("ADS", "APPLOVIN MAX initilized!");
						FirebaseMgr.logEvent("max_sdk_ready", null);
						callback.onSuccess();
					}
				});
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
			if (callback != null) {
				callback.onFailure();
			}
		}
	}

	/**
	 * Initializes Firebase, tags analytics with the player index for registered players, and
	 * starts a remote config fetch whose success applies values and refreshes the UI. It also
	 * stores the messaging token as the user note. An exception anywhere in the try is reported
	 * once, and the remaining steps are skipped.
	 */
	private void initFirebase() {
		try {
			FirebaseApp.initializeApp(this);
			if (UserMgr.getPlayerIndex() > 0) {
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
				firebaseAnalytics.setUserId(String.valueOf(UserMgr.getPlayerIndex()));
			}

			// Remote Config
			remoteConfig = FirebaseRemoteConfig.getInstance();
			// Defaults are set before fetchAndActivate, so every key has a value even if the fetch
			// fails.
			remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

			remoteConfig.fetchAndActivate().addOnCompleteListener(MainActivity.this, new OnCompleteListener<Boolean>() {
						@Override
						public void onComplete(@NonNull Task<Boolean> task) {
							if (task.isSuccessful()) {
								// A true value at index 1 of the returned flags triggers the
								// new-total-level toast; an array shorter than 2 shows nothing.
								boolean[] changes = FirebaseMgr.applyRemoteConfig(remoteConfig);
								if (changes.length > 1 && changes[1]) {
									showToast(MsgType.NORMAL, getString(R.string.rc_newTotalLevel));
								}
								FirebaseMgr.setUserTypeProperties();
								refreshFragments();
							}
						}
					});

			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
				@Override
				public void onComplete(@NonNull Task<String> task) {
					// The literal text "null" is logged when the token fetch fails, and the user
					// note then keeps its old value.
					String token = "null";
					if (task.isSuccessful()) {
						token = task.getResult();
						UserMgr.setUserNote(token);
					}
					SoodexApp.logDebug("FCM_InstanceTokenID", token);
				}
			});
		} catch (Exception e) {
			SoodexApp.reportException(e, "MainActivity->initFirebase()");
		}
	}

	public static boolean isAdsSdkReady() {
		return adsSdkReady;
	}

	/**
	 * A null or empty name is refused. A name never launched is allowed, as is one last launched
	 * more than 5000 ms ago. For example, a tag launched at t=10000 and asked again at t=14000 is
	 * refused (4000 ms), but at t=15001 it is allowed. An unexpected error lets the task run.
	 */
	private boolean canRunTask(String taskName) {
		try {
			if (taskName != null && taskName.length() > 0) {
				Long lastRunGiven = (Long) taskLastRun.get(taskName);
				if (lastRunGiven != null) {
					if (System.currentTimeMillis() - lastRunGiven > 5000) {
						return true;
					} else {
						SoodexApp.logDebug("TASK", "Task: " + taskName + " rejected to run. Last run " + (System.currentTimeMillis() - lastRunGiven) + " millis ago (Min 5000)");
						return false;
					}
				} else {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			SoodexApp.logException(e);
			return true;
		}
	}

	/**
	 * The account is stored only when the player fetch succeeded. The user sync (unless the spare
	 * flag is set), the purchase check and the refresh run either way.
	 */
	private void onPlayerFetched(Task<Player> task) {
		if (task.isSuccessful()) {
			UserMgr.setAccount(task.getResult().getPlayerId(), task.getResult().getDisplayName());
		}
		if (!SoodexApp.isSpareFlag()) {
			syncUser();
		}
		submitNewPurchase();
		refreshFragments();
	}

	/**
	 * Silent sign-ins from startup and button sign-ins both end here. On success it fetches the
	 * player, sets the ads-disabled flag, loads achievements and submits all five leaderboards. On
	 * failure it clears that flag and falls back to a handshake. Only a button sign-in shows the
	 * Play services error dialog, or a toast with the code followed by the login dialog.
	 */
	private void onSignInResult(boolean fromButton, Task<AuthenticationResult> task) {
		if (task.isSuccessful() && task.getResult().isAuthenticated()) {
			SoodexApp.logDebug("PLAY_GAMES", "Sign in successful");
			PlayGames.getPlayersClient(MainActivity.this).getCurrentPlayer().addOnCompleteListener(task1 -> {
				onPlayerFetched(task1);
			});
			SoodexApp.setAdsDisabled(true);

			AchievementMgr achievementMgr = new AchievementMgr();
			achievementMgr.loadFromPlayGames(MainActivity.this);

			try {
				submitAllLeaderboards();
				// The "sp_usl001" key is only removed if submitting the leaderboards did not
				// throw.
				SoodexApp.getSpMgr().remove("sp_usl001");
			} catch (Exception e) {
				SoodexApp.reportException(e, "onConnected");
			}

		} else {
			refreshFragments();
			SoodexApp.setAdsDisabled(false);
			if (!SoodexApp.isSpareFlag()) {
				startHandshake();
			}
			// When Play services itself is available, err is 0 (SUCCESS), which is not resolvable;
			// a button sign-in then shows the toast with "[#0]" and opens the login dialog.
			int err = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.this);
			if (fromButton) {
				if (GoogleApiAvailability.getInstance().isUserResolvableError(err)) {
					GoogleApiAvailability.getInstance().getErrorDialog(MainActivity.this, err, signInRequestCode).show();
				} else {
					showToast(MsgType.ERROR, getString(R.string.errmsg_failed_playgames) + " [#" + err + "]");
					showLoginIfNeeded();
				}
			}
			SoodexApp.logDebug("PLAY_GAMES", "Sign failed (code: " + err + ")");
		}
	}

	/**
	 * Wraps the base context with a configuration that carries the app-selected locale, so
	 * resources resolve in that language from the start. SplitCompat is installed afterwards, so
	 * split install resources are available to this activity.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		Configuration config = new Configuration();
		config.setLocale(LanguageMgr.getLocale(newBase));

		super.attachBaseContext(newBase.createConfigurationContext(config));
		SplitCompat.installActivity(MainActivity.this);
	}

	/** Called when the user taps the background */
	public void background_onClick(View view) {
		// do nothing for now
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the Play services dialog leads to another silent sign-in attempt.
		if (requestCode == signInRequestCode) {
			signInPlayGames(false);
		} else if (requestCode == 9500) {
			// Request code 9500 relaunches the current level. If a difficulty is selected (not
			// -1), differs from the level's tier, and the tier is not 5, the level result is first
			// recorded under the selected difficulty. For example, tier 2 with selection 3 calls
			// updateLevelResult(level, 3).
			int sudokuId = UserMgr.getCurrentLevel();
			int currentDifficulty = UserMgr.getSelectedDifficulty();
			int difficultyId = LevelMgr.getLevelTier(sudokuId);
			if (currentDifficulty != -1 && difficultyId != currentDifficulty && difficultyId != 5) {
				DBManager.getInstance().updateLevelResult(sudokuId, currentDifficulty);
			}
			Intent intent = new Intent(context, GameActivity.class);
			intent.putExtra("sudoku_id", sudokuId);
			intent.putExtra("doNotPause", true);
			// CLEAR_TOP makes an existing GameActivity above this one take the intent, instead of
			// a second copy being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The order matters: Firebase first so the event calls below can log; the ads SDK starts early
	 * only if consent was stored; migrations run before language and layout setup. Fragments are
	 * placed only on a fresh start, because after a restore the fragment manager brings them back
	 * itself. The referrer read and cache tasks run on every creation.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		abror.sD(MainActivity.this);
		super.onCreate(savedInstanceState);
		context = this;
		initFirebase();
		SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
		try {
			if (SoodexApp.isNetworkAvailable()) {
				FirebaseMgr.logEvent("internet_on", null);
			} else {
				FirebaseMgr.logEvent("internet_off", null);
			}
		} catch (Exception e) {
			FirebaseMgr.logEvent("internet_error (" + e.getMessage() + ")", null);
		}

		// Without the stored consent flag, the ads SDK is started later by consentCheckCallback.
		if (SoodexApp.getConsentFlag()) {
			MainActivity.initAdsSdk(MainActivity.this, initAdsCallbacks);
		}

		// A failed migration only shows a toast; startup continues.
		if (!checkVersionChange()) {
			showToast(MsgType.ERROR, getString(R.string.errmsg_update));
		}
		LanguageMgr.initLanguage(MainActivity.this);
		LanguageMgr.applyLanguage(context);

		hideSystemUi();
		setContentView(R.layout.activity_main);
		setupLoadingOverlay();
		language = LanguageMgr.getLanguageCode(MainActivity.this);
		observeBilling();

		// A null bundle means a fresh start rather than a restore, so notification flags are
		// cleared and the first fragment is chosen only here.
		if (savedInstanceState == null) {
			pendingNotiType = getIntent().getIntExtra("type", -1);

			// Clear any notification flags on start
			NotiMgr.setNotificationState(MainActivity.this, NotiMgr.type.UPDATES, false);
			NotiMgr.setNotificationState(MainActivity.this, NotiMgr.type.UNDEFINED, false);
			NotiMgr.setNotificationState(MainActivity.this, NotiMgr.type.REPORTS, false);
			// clear Events flag if the event is upcoming or forthcoming
			if (SoodexApp.getEventMgr() != null && (SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.UPCOMING || SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.FORTHCOMING)) {
				// The events notification flag is cleared only while the event is upcoming or
				// forthcoming.
				NotiMgr.setNotificationState(MainActivity.this, NotiMgr.type.EVENTS, false);
			}

			// An initialized app with consent skips the splash and shows the main fragment at
			// once; otherwise SplashFragment leads through consent to showMainScreen.
			if (SoodexApp.isAppInitialized() && SoodexApp.getConsentFlag()) {
				// Show MainFragment
				replaceFragment(new MainFragment(), "css.g.MF", false);
				// The daily map goes on the back stack, so back returns to the main fragment.
				if (pendingNotiType == NotiMgr.type.DAILY.ordinal()) {
					replaceFragment(new DailyChallengeMapLevelsFragment(), "css.g_DCMLF", true);
					pendingNotiType = -1;
				}
			} else {
				replaceFragment(new SplashFragment(), "css.g_SF", false);
			}
		}

		initInstallReferrer();
		loadCaches();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulled so late callbacks stop using this instance; requestConsentUpdate restores it if
		// needed.
		context = null;
		// Frees the ads manager's reference to this activity as the MAIN caller.
		AdsMgr.releaseActivity(AdsMgr.CallingActivity.MAIN);
		try {
			SoodexTools.unbindDrawables(findViewById(R.id.mainActivity_rootView));
		} catch (Exception e) {
			// do nothing
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is swallowed while the consent dialog ("css.g_CD") is attached, so consent
			// cannot be skipped with the back key.
			if (getSupportFragmentManager().findFragmentByTag("css.g_CD") != null) {
				return true;
			}
			if (popBackStackIfAny()) {
				// Back stack popped
				return true;
			} else {
				// Nothing else to go back: the exit dialog decides, so the key stops here.
				showExitDialog();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			hideSystemUi();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set after super.onPause, so fragment commits and toasts requested from here on are
		// dropped until onResume.
		isPaused = true;
		// Premium users skip the IronSource lifecycle calls; onResume makes the matching check.
		if (!UserMgr.isPremium()) IronSource.onPause(MainActivity.this);

		SoodexApp.getSoundMgr().pauseMusic();

		// A sync still animating is stopped, reset to its first frame and dropped. The icon slides
		// out with code 0, and because the animation is now null, a late result will not show its
		// icon or toast.
		if (syncAnimation != null && syncAnimation.isRunning()) {
			try {
				syncAnimation.stop();
				syncAnimation.selectDrawable(0);
				syncAnimation = null;
			} catch (Exception e2) {
				SoodexApp.logException(e2);
			}
			try {
				animateSyncIcon(false, 0);
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}
	}

	/**
	 * Refreshes state after returning: purchases are re-queried only once billing is ready,
	 * pending progress, coins and events are synced, and interstitial and achievement work
	 * resumes. Each sync goes through runTaskFragment, so a tag launched in the last 5 seconds or
	 * still running is skipped.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		if (!UserMgr.isPremium()) IronSource.onResume(MainActivity.this);
		language = LanguageMgr.getLanguageCode(MainActivity.this);
		final BillingManager manager = ((SoodexApp) getApplication()).getBillingManager();
		if (manager != null) {
			if (BillingManager.BillingState.SERVICE_READY.equals(manager.getBillingState().getValue())) {
				manager.queryPurchases2();
			}
		}

		if (UserMgr.isProgressDirty()) {
			syncDailyChallengeProgress();
		}
		syncCoins();
		syncGameProgress();

		// With an active event and clean event data, syncEvents(true) looks for changes; otherwise
		// any current event data is pushed with syncEvents(false).
		if (SoodexApp.getEventMgr() != null && SoodexApp.getEventMgr().getStatus() == EventMgr.EventStatusType.ACTIVE && UserMgr.getEventData() != null && !UserMgr.getEventData().isDirty()) {
			syncEvents(true);
		} else if (UserEventData.getCurrent() != null) {
			syncEvents(false);
		}

		// After the game activity has closed, the loading overlay from showInterstitialAd is
		// hidden and its tag reset.
		if (SoodexApp.getActivityStatus() == SoodexApp.GameActivityStatus.destroyed) {
			loadingLayout.setVisibility(View.GONE);
			loadingLayout.setTag(0);
		}

		// check ad interstitial loaded for leftover
		if (AdsMgr.isAdsEnabled()) {
			tryLoadInterstitial();
		}

		// clear pending achievements
		if (SoodexApp.isPlayGamesReady()) {
			SoodexApp.getAchievementMgr().sendToPlayGames(MainActivity.this);
		}

		// Check sync indicator
		if (findViewById(R.id.main_ivSync).getVisibility() != View.VISIBLE) {
			// The quiet handshake runs only when no sync is showing, full ad consent is stored,
			// and more than an hour has passed (60000 * 60 = 3600000 ms).
			if (ConsentMgr.getAdConfiguration() == IABTCF_helper.AdConfiguration.FULL && SoodexApp.getTimeSinceSync() > 60000 * 60) {
				// do a quiet handshake
				startHandshake();
			}
		}
	}

	/**
	 * Observes the billing LiveData with this activity as lifecycle owner, so callbacks stop once
	 * it is destroyed. If the app instance is not available yet, it retries every 5 seconds, up to
	 * four times.
	 */
	private void observeBilling() {
		try {
			if (SoodexApp.getInstance() != null) {
				SoodexApp.getInstance().getBillingManager().getBillingState().observe(this, new Observer<BillingManager.BillingState>() {
					@Override
					public void onChanged(BillingManager.BillingState state) {
						// Status toasts are suppressed while the purchase dialog ("css.g_PD") is
						// attached.
						boolean purchaseDialogShown = getSupportFragmentManager().findFragmentByTag("css.g_PD") != null;
						switch (state) {
							case SERVICE_UNAVAILABLE:
								if (!purchaseDialogShown) {
									showToast(MsgType.ERROR, getString(R.string.PU_errorBillingUnavailable));
								}
								// When billing is unavailable and consent has not been given, the
								// consent update is asked for again.
								if (!SoodexApp.getConsentFlag()) {
									requestConsentUpdate(false, false);
								}
								break;
							case PURCHASE_IN_PROGRESS:
								if (!purchaseDialogShown) {
									showToast(MsgType.WARNING, getString(R.string.PU_purchasing));
								}
								break;
							case PURCHASE_PENDING:
								if (!purchaseDialogShown) {
									showToast(MsgType.WARNING, getString(R.string.PU_purchaseErrorPending));
								}
								break;
							// A completed purchase is sent to the server. If the consent dialog is
							// open, non-personalized custom consent is stored, the consent update
							// runs, and the dialog is dismissed with the "purchase" action.
							case PURCHASE_COMPLETED:
								if (!purchaseDialogShown) {
									showToast(MsgType.NORMAL, getString(R.string.PU_purchasingOk));
								}
								submitNewPurchase();
								ConsentDialog consentDialog = (ConsentDialog) getSupportFragmentManager().findFragmentByTag("css.g_CD");
								if (consentDialog != null) {
									ConsentMgr.saveConsent(ConsentMgr.ConsentType.CUSTOM, 3, IABTCF_helper.AdConfiguration.NONPERSONALIZED);
									// skipConsentDialog is true because the consent dialog is
									// still attached at this point and would otherwise abort the
									// update.
									requestConsentUpdate(false, true);
									consentDialog.setAction("purchase");
									consentDialog.dismiss();
								}
								EventFragment eventFrag = (EventFragment) getSupportFragmentManager().findFragmentByTag("css.g_EF");
								if (eventFrag != null && eventFrag.getView() != null) {
									eventFrag.refreshEvent();
								}
								new AchievementMgr().submitPending(MainActivity.this);
								break;
							case PURCHASE_ERROR:
								if (!purchaseDialogShown) {
									// Maps the billing manager's last result code to a message: -1
									// timeout or disconnect, 7 already owned, 2, 3 or 4
									// unavailable, anything else undefined. The code is formatted
									// into the message.
									int code = ((SoodexApp) getApplication()).getBillingManager().getLastResultCode();
									String msg;
									if (code == -1) {
										msg = String.format(getString(R.string.PU_errorTimeoutDisconnected), code);
									} else if (code == 7) {
										msg = getString(R.string.PU_errorItemOwned);
									} else if (code == 2 || code == 3 || code == 4) {
										msg = String.format(getString(R.string.PU_errorUnavailable), code);
									} else {
										msg = String.format(getString(R.string.PU_errorNotDefined), code);
									}
									showToast(MsgType.ERROR, msg);
								}
								break;
							default:
								break;
						}
					}
				});
				SoodexApp.getInstance().getBillingManager().getEntitlements().observe(this, new Observer<Boolean[]>() {
					@Override
					public void onChanged(Boolean[] flags) {
						// Both of the first two entitlement flags set while consent is still
						// missing leads to a consent update.
						if (flags[0] && flags[1] && !SoodexApp.getConsentFlag()) {
							requestConsentUpdate(false, false);
						}
					}
				});
			} else if (++billingRetryCount < 5) {
				// Retries after 5000 ms while the app instance is null.
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						observeBilling();
					}
				}, 5000);
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Shows a dialog under a tag without duplicating it. When a fragment with that tag exists, the
	 * new instance is not used. DialogFragment.show commits the transaction itself; if that
	 * throws, the error is logged and nothing is shown.
	 */
	public void showDialogFragment(DialogFragment dialogFragment, String tag, boolean addToBackStack) {
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		DialogFragment prevDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (prevDialog != null) {
			fragTransaction.show(prevDialog);
			SoodexApp.logDebug("main", "ShowingDialog: " + dialogFragment.getClass().getSimpleName());
		} else {
			SoodexApp.logDebug("main", "AddingDialog: " + dialogFragment.getClass().getSimpleName());
			// The back stack entry is only added for a new dialog, so back can close it.
			if (addToBackStack) {
				fragTransaction.addToBackStack(null);
			}
			try {
				dialogFragment.show(fragTransaction, tag);
			} catch (Exception e) {
				SoodexApp.logError("css.g_MA", e.getMessage());
			}
		}
	}

	/**
	 * Nothing happens for a null or empty tag or a missing fragment; commit failures are
	 * swallowed.
	 */
	public void removeFragment(String name, boolean animate) {
		if (name != null && name.length() > 0) {
			Fragment frag = getSupportFragmentManager().findFragmentByTag(name);
			if (frag != null) {
				try {
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					// The slide animation is only set on request; the fragment is removed either
					// way.
					if (animate) {
						transaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out);
					}
					transaction.remove(frag).commit();
				} catch (Exception e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * this will add any fragment
	 */
	@SuppressLint("CommitTransaction")
	public void addFragment(Fragment valFrag, String valTag, boolean valAddBackToTaskStack, boolean animate) {
		// Adds a fragment over the current ones in the frame container. Any fragment already
		// holding the tag is removed first, so tag lookups find the new one. Nothing happens once
		// the activity is finishing.
		if (isFinishing()) {
			return;
		}
		// First, clear any fragment with same tag
		if (getSupportFragmentManager().findFragmentByTag(valTag) != null) {
			removeFragment(valTag, false);
		}
		FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
		// Four animations are given, so the same slide plays when the entry is popped.
		if (animate) {
			fragTransaction.setCustomAnimations(R.anim.ani_left_in, R.anim.ani_left_out, R.anim.ani_left_in, R.anim.ani_left_out);
		}

		if (valAddBackToTaskStack) {
			fragTransaction.add(R.id.mainActivity_frameContainer, valFrag, valTag).addToBackStack(null);
		} else {
			fragTransaction.add(R.id.mainActivity_frameContainer, valFrag, valTag);
		}

		try {
			fragTransaction.commit();
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * this will replace any fragment
	 */
	@SuppressLint("CommitTransaction")
	public void replaceFragment(Fragment valFrag, String valTag, boolean valAddBackToTaskStack) {
		// Calls made while paused are dropped rather than queued. commit, not
		// commitAllowingStateLoss, is used.
		if (isFinishing() || isPaused) {
			return;
		}
		if (valAddBackToTaskStack) {
			getSupportFragmentManager().beginTransaction().replace(R.id.mainActivity_frameContainer, valFrag, valTag).addToBackStack(null).commit();
		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.mainActivity_frameContainer, valFrag, valTag).commit();
		}
	}

	/**
	 * Task fragments go into a separate container under their tag, so the tag serves as the
	 * running-task marker, the throttle key, and the name onTaskResult removes. It returns false
	 * when paused or finishing, throttled, or already running.
	 */
	public boolean runTaskFragment(Fragment fragment, String name) {
		if (isFinishing() || isPaused) {
			return false;
		}
		// check if this task should NOT run
		if (!canRunTask(name)) {
			return false;
		}
		// check for already running task with same name
		if (getSupportFragmentManager().findFragmentByTag(name) == null) {
			// A fragment with this tag still present means the task has not reported yet, because
			// onTaskResult removes it in its finally block.
			try {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.mainActivity_frameTaskContainer, fragment, name);
				// commitAllowingStateLoss lets a task start even if state has already been saved.
				transaction.commitAllowingStateLoss();
				// The time is recorded only after a successful commit, so a failed add does not
				// block a retry.
				taskLastRun.put(name, System.currentTimeMillis());
			} catch (Exception e) {
				SoodexApp.reportException(e, "Fragment: " + name);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns a task result into UI and follow-up work. Negative results are errors. Positive
	 * results name the task kind: 100 handshake, 600 and 666 account deletion, 1100 events, and
	 * 1200, 1300 and 1400 login steps. Every outcome ends in updateSyncStatus except 0 and 4. The
	 * finally block removes the task fragment even on early returns, freeing the tag for the next
	 * run.
	 */
	@Override
	public void onTaskResult(int taskResult, int serverResult, String fragmentName) {
		try {
			SoodexApp.logDebug("WS", "Task: " + fragmentName + " Result: " + String.valueOf(taskResult) + " ErrorCode: " + String.valueOf(serverResult));
			// Result 0 and any result while paused or finishing leave the sync icon untouched; the
			// fragment is still removed in finally.
			if (isFinishing() || isPaused || taskResult == 0) {
				return;
			}
			String msg = null;
			boolean success = true;
			switch (taskResult) {
			case -4:
			case -2:
				msg = getString(R.string.ws_error);
				// On these network errors, the "sp_ssl001" preference also reinstalls the SSL
				// provider.
				if (SoodexApp.getSpMgr().getBoolean("sp_ssl001", false)) {
					((SoodexApp) getApplication()).installSslProvider();
				}
				success = false;
				break;
			case -3:
				// For server errors, 50 means maintenance, 100 also opens YesNoDialog type 6 once,
				// and 1402 means a failed account link; other codes get the generic error.
				if (serverResult == 50) {
					msg = getString(R.string.ws_errorMaintenanceBreak);
				} else if (serverResult == 100) {
					if (!mvcDialogShown && !isFinishing()) {
						YesNoDialog dialog = new YesNoDialog();
						Bundle bundle = new Bundle();
						bundle.putInt("dialogType", 6);
						dialog.setArguments(bundle);
						showDialogFragment(dialog, "css.g_YND", false);
						mvcDialogShown = true;
					}
					msg = getString(R.string.ws_errorMVC);
				} else if (serverResult == 1402) {
					msg = getString(R.string.SDX_login_statusLinkAccountFailed);
				} else {
					msg = getString(R.string.ws_error);
				}
				success = false;
				break;
			case -1:
				msg = getString(R.string.ws_user_cacelled);
				success = false;
				break;
			// A new version keeps success true: YesNoDialog type 2 or 3 (matching the result)
			// opens and a normal toast follows.
			case 2:
			case 3:
				if (!isFinishing()) {
					YesNoDialog updateDialog = new YesNoDialog();
					Bundle bundle = new Bundle();
					if (taskResult == 2) {
						bundle.putInt("dialogType", 2);
					} else {
						bundle.putInt("dialogType", 3);
					}
					updateDialog.setArguments(bundle);
					showDialogFragment(updateDialog, "css.g_YND", false);
				}
				msg = getString(R.string.ws_handshake_newversion);
				break;
			// Result 4 returns without a sync status update.
			case 4:
				return;
			case 100:
				// Show handshake result
				if (UserMgr.getEventData() != null && !UserMgr.getEventData().isDirty()) {
					syncEvents(true);
				}
				msg = getString(R.string.ws_handshake_ok);
				refreshFragments();
				break;
			// These results finish the sync as a success; msg stays null, so showToast shows
			// nothing.
			case 200:
			case 400:
				break;
			case 300:
			case 801:
				checkPendingMessages();
				break;
			case 500:
				refreshFragments();
				break;
			// After an account deletion the data is reset, the deleting overlay is hidden, and the
			// activity is recreated. success is false, so the icon shows the error look.
			case 600:
				onAccountDeleted();
				SoodexApp.setAppInitialized(false);
				findViewById(R.id.mainActivity_layDeletingAccount).setVisibility(View.GONE);
				recreate();
				success = false;
				break;
			case 666:
				msg = getString(R.string.ws_error);
				findViewById(R.id.mainActivity_layDeletingAccount).setVisibility(View.GONE);
				success = false;
				break;
			case 1100:
				EventFragment eventFrag = (EventFragment) getSupportFragmentManager().findFragmentByTag("css.g_EF");
				if (eventFrag != null && eventFrag.getView() != null) {
					eventFrag.refreshEvent();
				}
				refreshFragments();
				break;
			// For 1200, 1300 and 1400, the login dialog, if attached, gets the server code;
			// serverResult 0 is success and anything else is failure.
			case 1200:
				SDX_Login loginE = (SDX_Login) getSupportFragmentManager().findFragmentByTag("css.g_sdxL");
				if (loginE != null) {
					loginE.onServerResponse(1200, serverResult);
				}
				if (serverResult == 0) {
					showToast(MsgType.NORMAL, getString(R.string.SDX_login_statusEmailSuccess));
				} else {
					showToast(MsgType.ERROR, getString(R.string.SDX_login_statusEmailFailed));
					success = false;
				}
				break;
			case 1300:
				SDX_Login login = (SDX_Login) getSupportFragmentManager().findFragmentByTag("css.g_sdxL");
				if (login != null) {
					login.onServerResponse(1300, serverResult);
				}
				if (serverResult == 0) {
					showToast(MsgType.NORMAL, getString(R.string.SDX_login_statusVerifyAccountSuccess));
				} else {
					showToast(MsgType.ERROR, getString(R.string.SDX_login_statusVerifyAccountFailed));
					success = false;
				}
				break;
			case 1400:
				SDX_Login login2 = (SDX_Login) getSupportFragmentManager().findFragmentByTag("css.g_sdxL");
				if (login2 != null) {
					login2.onServerResponse(1400, serverResult);
				}
				if (serverResult == 0) {
					showToast(MsgType.NORMAL, getString(R.string.SDX_login_statusLinkAccountSuccess));
				} else {
					showToast(MsgType.ERROR, getString(R.string.SDX_login_statusLinkAccountFailed));
					success = false;
				}
				refreshFragments();
				break;
			// Unknown results end as an error without a message.
			default:
				success = false;
				break;
			}
			// success chooses the success or error look of the sync icon and toast: 1 is success, 0
			// is error.
			updateSyncStatus(false, (success) ? 1 : 0, msg);

			// Only when there was no error
			if (taskResult > 0 && CoinMgr.isUnlimited()) {
				checkInactivityReminder();
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		} finally {
			// Removing the fragment here lets a later runTaskFragment with the same tag add a new
			// one.
			removeFragment(fragmentName, false);
		}
	}

	/**
	 * With started set, the icon slides in and the animated drawable starts. When finished, and
	 * only if an animation is still held, it stops, switches to the ok or error icon, shows the
	 * matching toast, and 1500 ms later slides the icon out. For example, result 1 with "ok" gives
	 * the ok icon, a normal toast, then slide-out.
	 */
	private void updateSyncStatus(boolean started, int result, String toastMessage) {
		try {
			ImageView syncIcon = (ImageView) findViewById(R.id.main_ivSync);
			if (syncIcon == null) {
				return;
			}
			if (started) {
				try {
					animateSyncIcon(true, 0);
					syncIcon.setImageResource(R.drawable.ani_sync);
					syncAnimation = (AnimationDrawable) syncIcon.getDrawable();
					syncAnimation.start();
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			} else {
				// A null syncAnimation means onPause already cleared the sync, so no result icon
				// or toast is shown.
				if (syncAnimation != null) {
					try {
						syncAnimation.stop();
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
					if (result == 1) {
						syncIcon.setImageResource(R.drawable.ic_sync_ok);
						showToast(MsgType.NORMAL, toastMessage);
					} else {
						syncIcon.setImageResource(R.drawable.ic_sync_error);
						showToast(MsgType.ERROR, toastMessage);
					}
					try {
						// The Timer fires on its own thread; SyncAniHandler moves back to the UI
						// thread before animating.
						new Timer().schedule(new SyncAniHandler(result), 1500);
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
				}
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	public void showToast(MsgType type, String message) {
		// Posted to the UI thread, so callbacks on any thread can call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Empty messages and calls while paused or finishing are ignored, so tasks
					// that finish without a message show no toast.
					if (message != null && message.length() > 0 && !isPaused && !isFinishing()) {
						// One inflated toast view is reused across toasts; only its text and
						// colour change.
						if (toastView == null) {
							toastView = getLayoutInflater().inflate(R.layout.toast, null);
						}
						if (toastView != null) {
							TextView description = (TextView_Soodex) toastView.findViewById(R.id.toast_tvDescription);
							description.setText(message);
							switch (type) {
								case ERROR:
									description.setTextColor(getResources().getColor(R.color.sdx_text_error, null));
									break;
								case WARNING:
									description.setTextColor(getResources().getColor(R.color.sdx_text_finalLevel, null));
									break;
								default:
									description.setTextColor(getResources().getColor(R.color.sdx_text_common_highlighted, null));
									break;
							}
							Toast toast = new Toast(MainActivity.this);
							toast.setDuration(Toast.LENGTH_LONG);
							toast.setView(toastView);
							toast.show();
						}
					}
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			}
		});
	}

	/**
	 * Turns off ads permission, wipes all user data through finishSignOut, and refreshes the
	 * visible fragments.
	 */
	public void onAccountDeleted() {
		SoodexApp.setAdsAllowed(false);
		finishSignOut(true);
		refreshFragments();
	}

	/**
	 * With resetData, all user data is wiped before the spare flag is cleared and fragments
	 * refresh.
	 */
	private void finishSignOut(boolean resetData) {
		if (resetData) {
			// hard reset data
			UserMgr.resetAllUserData();
		}
		SoodexApp.setSpareFlag(false);
		refreshFragments();
	}

	/**
	 * Preloads an interstitial when ads are enabled, then refreshes the visible fragments on the
	 * UI thread: main screen, game setup dialog and daily challenge map. Each is refreshed only if
	 * it is attached and has a view.
	 */
	private void refreshFragments() {
		try {
			if (AdsMgr.isAdsEnabled()) {
				tryLoadInterstitial();
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						MainFragment mainFrag = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
						if (mainFrag != null && mainFrag.getView() != null) {
							mainFrag.refreshUi();
						}
						SetupGameDialog setupDialog = (SetupGameDialog) getSupportFragmentManager().findFragmentByTag("css.g_SGD");
						if (setupDialog != null && setupDialog.getView() != null) {
							setupDialog.refreshContent();
						}
						DailyChallengeMapLevelsFragment dcFrag = (DailyChallengeMapLevelsFragment) getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
						// The daily map reloads only if it shows the live month and the
						// current date key is newer than the one shown.
						if (dcFrag != null && dcFrag.getView() != null && !dcFrag.getChallengeMgr().isPastMonth()
								&& new DailyChallengeMgr(MainActivity.this).getDateKey() > dcFrag.getChallengeMgr().getDateKey()) {
							dcFrag.loadMap(false);
						}
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
				}
			});
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Sends stored achievements once Play Games is ready; otherwise they stay pending.
	 */
	public void checkPendingMessages() {
		if (SoodexApp.isPlayGamesReady()) {
			SoodexApp.getAchievementMgr().sendToPlayGames(MainActivity.this);
		}
	}

	/**
	 * Starts the sync icon animation for the task that is beginning.
	 */
	@Override
	public void onTaskStarted() {
		try {
			updateSyncStatus(true, 0, null);
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	@Override
	public void onTaskCancelled() {
		try {
			updateSyncStatus(true, 0, getString(R.string.ws_user_cacelled));
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Carries the sync result to the icon slide-out after the Timer delay; codes 0 and 1 hide the
	 * icon.
	 */
	class SyncAniHandler extends TimerTask {
		private int resultCode;

		public SyncAniHandler(int result) {
			super();
			resultCode = result;
		}

		@Override
		public void run() {
			// remove animation
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						animateSyncIcon(false, resultCode);
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
				}
			});
		}
	}

	/**
	 * Updates the daily challenge status bar if that map fragment is attached and has a view.
	 */
	public void refreshDailyChallenge() {
		DailyChallengeMapLevelsFragment f = (DailyChallengeMapLevelsFragment) getSupportFragmentManager().findFragmentByTag("css.g_DCMLF");
		if (f != null) {
			if (f.getView() != null) {
				f.updateStatusBar(true);
			}
		}
	}

	/**
	 * Refreshes the main screen after the game mode dialog closes.
	 */
	@Override
	public void onDismissed() {
		MainFragment mainFrag = (MainFragment) getSupportFragmentManager().findFragmentByTag("css.g.MF");
		if (mainFrag != null) {
			if (mainFrag.getView() != null) {
				mainFrag.refreshUi();
			}
		}
	}

	/**
	 * Each wrapper launches its task under a fixed tag, so runTaskFragment's throttle and
	 * duplicate check apply per task.
	 */
	public void startHandshake() {
		runTaskFragment(new TF_wsHandShake(), "css.t_WSHS");
	}

	public void verifyAccount() {
		runTaskFragment(new TF_wsVerifyAccount(), "css.t_WSVA");
	}

	public void verifyMail() {
		runTaskFragment(new TF_wsVerifyMail(), "css.t_WSVM");
	}

	public void linkAccount() {
		runTaskFragment(new TF_wsLinkAccount(), "css.t_WSLA");
	}

	/**
	 * Checks consent before asking Play Games whether the player is signed in; the check itself
	 * opens no sign-in UI, and the result goes to onSignInResult.
	 */
	public void signInPlayGames(boolean fromButton) {
		// Users who are neither subscribed nor premium, with neither the remote ALLOW level nor
		// FULL ad configuration, get consent dialog type 2 instead of a sign-in.
		if (!UserMgr.isSubscribed() && !UserMgr.isPremium() && FirebaseMgr.getAdsConsentLevel() != FirebaseMgr.ConsentLevel.ALLOW && ConsentMgr.getAdConfiguration() != IABTCF_helper.AdConfiguration.FULL) {
			// No consent in this session!! force the ConsentDialog
			showConsentDialog(2);
			return;
		}
		// The spare flag is cleared and ads are allowed before Play Games starts, so
		// onSignInResult sees the updated flags.
		SoodexApp.setSpareFlag(false);
		SoodexApp.setAdsAllowed(true);
		SoodexApp.getInstance().initPlayGames();
		SoodexApp.logDebug("PLAY_GAMES", "Sign in started");
		GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(MainActivity.this);
		if (gamesSignInClient != null) {
			gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
				onSignInResult(fromButton, task);
			});
		}
	}

	/**
	 * Result 0 continues startup into the main screen; any other result finishes the activity.
	 */
	public void showMainScreen(int result) {
		if (result == 0) {
			if (!isFinishing()) {
				SoodexApp.getSoundMgr().playMusic();
				replaceFragment(new MainFragment(), "css.g.MF", false);
				// A daily challenge notification opens the map once, on the back stack above the
				// main fragment.
				if (pendingNotiType == NotiMgr.type.DAILY.ordinal()) {
					replaceFragment(new DailyChallengeMapLevelsFragment(), "css.g_DCMLF", true);
					pendingNotiType = -1;
				}
				if (pendingUpdateDialog) {
					showUpdateDialog();
				}
				if (pendingLinkDialog) {
					showLinkAccountDialog();
				}
				// A silent sign-in is tried only while Play Games is not ready and ads are
				// allowed.
				if (!SoodexApp.isPlayGamesReady() && SoodexApp.isAdsAllowed()) {
					signInPlayGames(false);
				}
				// Any known identity (player index, account key or aid code) triggers a user sync
				// unless the spare flag is set.
				if (!SoodexApp.isSpareFlag() && (UserMgr.getPlayerIndex() != 0 || UserMgr.getAccountKey() != null || UserMgr.getAidCode() != null)) {
					syncUser();
				} else if (ConsentMgr.getAdConfiguration() == IABTCF_helper.AdConfiguration.FULL && SoodexApp.getTimeSinceSync() > 3600000L) {
					// Otherwise a handshake runs only with FULL ad consent and more than an hour
					// (3600000 ms) since the last sync.
					startHandshake();
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Tiers 1 to 5, each with its own asynchronous leaderboard load.
	 */
	public void submitAllLeaderboards() {
		for (int i = 1; i <= 5; i++) {
			submitLeaderboardScore(i);
		}
	}

	/**
	 * Needs network. With lookForChanges, it runs only when event data exists and is clean.
	 * Without it, it always runs and attaches the current event data when present.
	 */
	public void syncEvents(boolean lookForChanges) {
		if (SoodexApp.isNetworkAvailable()) {
			if ((UserMgr.getEventData() != null && !UserMgr.getEventData().isDirty()) || !lookForChanges) {
				TF_wsSyncEvent task = new TF_wsSyncEvent();
				if (!lookForChanges) {
					if (UserEventData.getCurrent() != null) {
						task.setEvent(UserEventData.getCurrent());
					}
				}
				runTaskFragment(task, "css.t_WSSE");
			}
		}
	}

	/**
	 * Only registered players with dirty progress and network send daily challenge progress.
	 */
	public void syncDailyChallengeProgress() {
		if (SoodexApp.isNetworkAvailable() && UserMgr.getPlayerIndex() > 0) {
			if (UserMgr.isProgressDirty()) {
				runTaskFragment(new TF_wsSyncDCProgress(), "css.t_WSSDCP");
			}
		}
	}

	/**
	 * Runs for a registered player or anyone with an aid code.
	 */
	public void syncUser() {
		if (UserMgr.getPlayerIndex() > 0 || UserMgr.getAidCode() != null) {
			runTaskFragment(new TF_wsSyncUser(), "css.t_WSSU");
		}
	}

	public void syncGameProgress() {
		if (UserMgr.getPlayerIndex() > 0) {
			// The first entry of the pending range is read as an integer; only a value above 0
			// starts a progress sync.
			if (Integer.valueOf(UserMgr.getPendingRange()[0]) > 0) {
				runTaskFragment(new TF_wsSyncGameProgress(), "css.t_WSSGP");
			}
		}
	}

	/**
	 * Compares case-insensitively and recreates the activity only when the language actually
	 * changed.
	 */
	public void checkLanguageChange() {
		if (!language.equalsIgnoreCase(LanguageMgr.getLanguageCode(MainActivity.this))) {
			language = LanguageMgr.getLanguageCode(MainActivity.this);
			MainActivity.this.recreate();
		}
	}

	/**
	 * The second button sends the task to the background and finishes the activity; the first
	 * closes the dialog. If building the dialog throws, the activity finishes at once.
	 */
	protected void showExitDialog() {
		final Dialog exitDialog = SoodexApp.createDialog(MainActivity.this);
		if (exitDialog != null) {
			try {
				((TextView_Soodex) exitDialog.findViewById(R.id.dialog2b_tvTitle)).setText(getString(R.string.EXIT_title));
				((TextView_Soodex) exitDialog.findViewById(R.id.dialog2b_description)).setText(getString(R.string.EXIT_description));
				((TextView_Soodex) exitDialog.findViewById(R.id.dialog2b_description)).setGravity(Gravity.CENTER);
				((Button_Soodex) exitDialog.findViewById(R.id.dialog2b_btn2)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playClickSound();
						exitDialog.dismiss();
						moveTaskToBack(true);
						MainActivity.this.finish();
					}
				});
				((Button_Soodex) exitDialog.findViewById(R.id.dialog2b_btn1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SoodexApp.getSoundMgr().playClickSound();
						exitDialog.dismiss();
					}
				});
				exitDialog.show();
			} catch (Exception e) {
				MainActivity.this.finish();
			}
		}
	}

	/**
	 * Shows the fragment if it is attached under the tag.
	 */
	public void removeFragmentIfPresent(String fragmentName) {
		Fragment find = getSupportFragmentManager().findFragmentByTag(fragmentName);
		if (find != null) {
			// FragmentTransaction.commit returns a back-stack id only for transactions added to
			// the back stack, and a negative value otherwise. This one is not added, so whenever
			// the fragment is found the branch below runs and the fragment is removed.
			if (getSupportFragmentManager().beginTransaction().show(find).commit() < 0) {
				// fail
				removeFragment(fragmentName, false);
			}
		}
	}

	public boolean hasFragment(String fragTag) {
		return getSupportFragmentManager().findFragmentByTag(fragTag) != null;
	}

	/**
	 * Leaves a screen that ran out of memory and frees what it held.
	 */
	public void handleLowMemory() {
		showToast(MsgType.ERROR, getString(R.string.errmsg_low_memory));
		// With nothing on the back stack the current screen stays; if popping throws,
		// popBackStackIfAny restarts the activity.
		popBackStackIfAny();
		System.gc();
	}

	/**
	 * Chooses the text colour in showToast: error, warning, or the highlighted default.
	 */
	public enum MsgType {
		ERROR, WARNING, NORMAL
	}

	/**
	 * Request code 9004, like 9003 below, is not matched in onActivityResult, so its result goes
	 * to the superclass.
	 */
	public void startLinkIntent(final Intent intent) {
		startActivityForResult(intent, 9004);
	}

	public void startSignInIntent(Intent intent) {
		startActivityForResult(intent, 9003);
	}

	/**
	 * Mostrar diálogo de consentimiento según el tipo especificado
	 */
	public void showConsentDialog(int dialogType) {
		// Show Consent dialog
		ConsentDialog consent = new ConsentDialog();
		// Not cancelable and, through onKeyDown, not closable with back, so the user must answer.
		// Type 1 follows a missing consent; type 2 comes before Play Games sign-in or login.
		consent.setCancelable(false);
		Bundle bundle = new Bundle();
		bundle.putInt("dialogType", dialogType);
		consent.setArguments(bundle);
		showDialogFragment(consent, "css.g_CD", false);
	}

	/**
	 * Called when the consent dialog closes. A Play Games consent (dialog type 2) is stored as the
	 * custom form stores its own, then the consent check goes on with the dialog's answer.
	 */
	public void onConsentClosed(boolean gamesConsent, boolean consentOK) {
		if (gamesConsent) {
			// A Play Games consent is stored as custom consent with FULL configuration before the
			// check continues.
			ConsentMgr.saveConsent(ConsentMgr.ConsentType.CUSTOM, 3, IABTCF_helper.AdConfiguration.FULL);
		}
		consentCheckCallback.onConsentChecked(consentOK);
	}

	/**
	 * Requests latest params from Consent Info and shows the consent form or the
	 * custom Consent Dialog when needed.
	 *
	 * @param forceGDPR
	 *            Force GDPR consent check
	 * @param skipConsentDialog
	 *            Skip the check for an already displayed Consent Dialog
	 */
	public void requestConsentUpdate(boolean forceGDPR, boolean skipConsentDialog) {
		// abort if there is already a ConsentDialog displayed
		if (!skipConsentDialog) {
			// "css.g_CD" is the tag showConsentDialog uses; an attached dialog blocks any reset.
			ConsentDialog consentDialog = (ConsentDialog) getSupportFragmentManager().findFragmentByTag("css.g_CD");
			if (consentDialog != null) {
				// No consent reset while dialog active
				return;
			}
		}
		// onDestroy nulls context, so it is restored here for the EU check.
		if (context == null) {
			context = MainActivity.this;
		}
		// First check for EU citizen
		if (context != null) {
			// EU users always take the forced GDPR path, so each call resets the stored consent
			// and the UMP state before asking again.
			if (IABTCF_helper.isEuUser(context)) {
				forceGDPR = true;
			}
		}
		if (forceGDPR) {
			ConsentMgr.resetConsent();
			SoodexApp.setConsentFlag(false);
		}
		// Always allow user in Paid users
		if (UserMgr.isPremium() || ConsentMgr.isAdsAllowed()) {
			// Premium users, and anyone whose stored consent allows ads, get the flag and skip
			// UMP; the else branch then reports consent OK at once.
			SoodexApp.setConsentFlag(true);
		}
		// Check if we need to do something
		if (!SoodexApp.getConsentFlag()) {
			// Requests are not tagged as under the age of consent.
			ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
			consentInformation = UserMessagingPlatform.getConsentInformation(MainActivity.this);
			if (forceGDPR) {
				// Resetting UMP on a forced check makes it ask again instead of reusing stored
				// consent.
				consentInformation.reset(); // reiniciar estado de consentimiento
			}

			// Request latest params for Consent Info
			consentInformation.requestConsentInfoUpdate(
					MainActivity.this,
					params,
					() -> {
						// The privacy options requirement is saved before the status branch, so it
						// is stored for every outcome.
						ConsentMgr.savePrivacyOptionsStatus(consentInformation.getPrivacyOptionsRequirementStatus());
						switch (consentInformation.getConsentStatus()) {
							case ConsentInformation.ConsentStatus.REQUIRED:
								// Request consent form and show it if consent status is required
								if (consentInformation.isConsentFormAvailable()) {
									// A form is loaded only when UMP has one available; otherwise
									// nothing further happens on this call.
									loadConsentForm();
									FirebaseMgr.logEvent(gdprPrefix + "show", null);
								}
								break;
							// OBTAINED reads the TCF ad configuration and logs the first four
							// lowercase letters of its name; FULL gives "full" and NONPERSONALIZED
							// gives "nonp".
							case ConsentInformation.ConsentStatus.OBTAINED:
								IABTCF_helper.AdConfiguration config = IABTCF_helper.getAdConfiguration(MainActivity.this);
								SoodexApp.logDebug("GDPR", config.toString());
								String str = config.toString().toLowerCase(Locale.ROOT).substring(0, 4);
								FirebaseMgr.setUserProperty("consent_status", str);
								FirebaseMgr.logEvent(gdprPrefix + "opt_" + str, null);

								if (config != IABTCF_helper.AdConfiguration.FULL) {
									// No FULL consent, from GDPR
									if (!UserMgr.isSubscribed() && FirebaseMgr.getAdsConsentLevel() != FirebaseMgr.ConsentLevel.ALLOW) {
										// Show CUSTOM CONSENT for Game user
										showConsentDialog(2);
										// The custom dialog takes over, so GDPR consent is not
										// saved and the callback is not called here;
										// onConsentClosed continues the flow later.
										gdprPrefix = "gdpr_fc_";
										return;
									}
									// Partial consent from a subscribed user or the remote ALLOW
									// level keeps ads on in GDPR mode; FULL turns GDPR mode off.
									AdsMgr.setGdprMode(true);
								} else {
									AdsMgr.setGdprMode(false);
								}
								ConsentMgr.saveConsent(ConsentMgr.ConsentType.GDPR, 3, config);
								logConsentToAnalytics();
								if (consentCheckCallback != null) {
									consentCheckCallback.onConsentChecked(true);
								}
								break;
							default:
								logConsentToAnalytics();
								// Outside GDPR, remote config may ask for the custom dialog. It
								// opens when consent was never recorded or does not allow ads;
								// otherwise nothing more runs and no callback is made.
								if (FirebaseMgr.isRequestCustomConsent()) {
									if (ConsentMgr.getConsentTime() == 0 || !ConsentMgr.isAdsAllowed()) {
										showConsentDialog(1);
									}
								} else {
									// non gdpr version, so consent is always set
									ConsentMgr.saveConsent(ConsentMgr.ConsentType.NONE, 1, IABTCF_helper.AdConfiguration.FULL);
									// Without the custom consent request, consent is stored as
									// NONE with FULL configuration and the flow continues.
									FirebaseMgr.setUserProperty("consent_status", "notr");
									if (consentCheckCallback != null) {
										consentCheckCallback.onConsentChecked(true);
									}
								}
								break;
						}
					},
					requestConsentError -> {
						// A failed info request clears the flag; the false callback then reopens
						// consent dialog type 1.
						SoodexApp.setConsentFlag(false);
						if (consentCheckCallback != null) {
							consentCheckCallback.onConsentChecked(false);
						}
					});
		} else {
			if (consentCheckCallback != null) {
				consentCheckCallback.onConsentChecked(true);
			}
		}
	}

	public interface InitAdsSDK_Callbacks {
		void onFailure();

		void onSuccess();
	}

	/**
	 * Rebuilds the best score per difficulty from the encrypted level results. Builds 65 and 105
	 * run it on the thread pool. Rows up to the current level are bucketed by id, keeping the
	 * maximum per bucket, and the buckets are recorded afterwards on the UI thread.
	 */
	private class updateV65Task extends AsyncTask<Void, Void, int[]> {
		/**
		 * Read on the UI thread in onPreExecute, so the background step does not touch resources.
		 */
		String appHash;

		@Override
		protected int[] doInBackground(Void... params) {
			int[] scores = new int[] { 0, 0, 0, 0, 0 };
			try {
				// Players still at level 1 return five zeros, so nothing is recorded.
				if (UserMgr.getCurrentLevel() > 1) {
					Cursor cur = DBManager.getInstance().rawQuery("SELECT " + "_id" + "," + "fld15" + " FROM tbl1 WHERE _id <= " + UserMgr.getCurrentLevel());
					if (cur != null && !cur.isClosed()) {
						int scoreColumn = cur.getColumnIndex("fld15");
						int idColumn = cur.getColumnIndex("_id");
						while (cur.moveToNext()) {
							if (scoreColumn < 0 || idColumn < 0) {
								continue;
							}
							// Rows without a score are skipped. Any decrypt or parse error stops
							// the scan, and the maxima found so far are returned.
							if (cur.isNull(scoreColumn)) {
								continue;
							}
							int id = cur.getInt(idColumn);
							int score = Integer.valueOf(SoodexCrypt.decrypt(appHash, cur.getString(scoreColumn)));
							// Ids 1 to 100 go to bucket 0, 101 to 200 to 1, 201 to 300 to 2, 301
							// to 400 to 3, and above 400 to 4. For example, id 150 with 900 and id
							// 180 with 1200 leave bucket 1 at 1200.
							int tier = id <= 100 ? 0 : (id <= 200 ? 1 : (id <= 300 ? 2 : (id <= 400 ? 3 : 4)));
							if (scores[tier] < score) {
								scores[tier] = score;
							}
						}
					}
				}
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
			return scores;
		}

		@Override
		protected void onPostExecute(int[] result) {
			try {
				for (int i = 0; i < result.length; i++) {
					if (result[i] > 0) {
						// The bucket maps back to a level id inside its range for the bound
						// lookup; bucket 1 gives 2 * 100 - 1 = 199.
						int levelId = (i + 1) * 100 - 1;
						int levelBounds[] = LevelMgr.getLevelBounds(levelId);
						UserMgr.recordDifficultyScore(levelBounds[0], levelBounds[1], result[i]);
					}
				}
			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				appHash = getString(R.string.MY_APP_HASH);
			} catch (Exception e) {
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no scores
				// are recorded without the hash.
				cancel(true);
			}
		}
	}

	/**
	 * Each callback is reported at most once per load: onRewardedLoaded and onRewardedLoadFailed
	 * null the stored reference after calling it.
	 */
	public interface MainRewardedAd_LoadCallbacks {
		void onLoadStarted();

		void onLoadSucceeded();

		void onLoadFailed();
	}

	/**
	 * Show callbacks get onAdShown and then either the reward or the failure, and are nulled after
	 * the final one.
	 */
	public interface MainRewardedAd_ShowCallbacks {
		RewardOrigin getOrigin();

		void onUserEarnedReward();

		void onAdShown();

		void onAdShowFailed();
	}

	/**
	 * This class reads the origin only for its debug log.
	 */
	public enum RewardOrigin {
		DC_MAP, EVENT_TICKET, EVENT_WHEEL
	}

	public void showLoginIfNeeded() {
		// Only users without an aid code are prompted; the same consent gate as signInPlayGames
		// decides between consent dialog type 2 and the login dialog.
		if (UserMgr.getAidCode() == null) {
			if (!UserMgr.isSubscribed() && !UserMgr.isPremium() && FirebaseMgr.getAdsConsentLevel() != FirebaseMgr.ConsentLevel.ALLOW && ConsentMgr.getAdConfiguration() != IABTCF_helper.AdConfiguration.FULL) {
				showConsentDialog(2);
			} else {
				showDialogFragment(new SDX_Login(), "css.g_sdxL", false);
			}
		}
	}

	public void deleteAccount() {
		if (SoodexApp.isNetworkAvailable()) {
			if (UserMgr.getPlayerIndex() > 0) {
				// The deleting overlay stays until onTaskResult receives 600 or 666.
				findViewById(R.id.mainActivity_layDeletingAccount).setVisibility(View.VISIBLE);
				runTaskFragment(new TF_wsDeleteAccount(), "css.t_WSDA");
			} else {
				showToast(MsgType.ERROR, getString(R.string.errmsg_authentication_reopen));
			}
		} else {
			showToast(MsgType.ERROR, getString(R.string.errmsg_NoInternet));
		}
	}

	/**
	 * Rewarded states: 0 is idle and needs a load, then pending, loaded, and shown.
	 */
	static final int REWARDED_PENDING = 1;

	static final int REWARDED_LOADED = 2;

	static final int REWARDED_SHOWN = 3;

	/**
	 * Cleared after one success or failure, so a new request must supply callbacks again.
	 */
	private MainRewardedAd_LoadCallbacks rewardedLoadCallbacks;

	private MainRewardedAd_ShowCallbacks rewardedShowCallbacks;

	private RewardedAd rewardedAd;

	private MaxRewardedAd maxRewardedAd;

	/**
	 * Moves from 0 to PENDING when a load starts, to LOADED when it completes, to SHOWN on
	 * display, and back to 0 on dismissal, reward, or any failure.
	 */
	private int rewardedState = 0;

	/**
	 * Set when a show was asked for without a ready ad.
	 */
	private boolean rewardedPending = false;

	/**
	 * Set when a load completes; a failed show logs the seconds since then.
	 */
	private long rewardedStartTime = 0;

	/**
	 * Counts consecutive failed loads and resets on success. Reaching
	 * AdsMgr.backfillAttemptThreshold switches AdMob to the backfill unit.
	 */
	private int rewardedAttempts = 0;

	public void requestRewardedAd(MainRewardedAd_LoadCallbacks callbacks, boolean forceReload) {
		// Premium users never load rewarded ads, so their callbacks are never called.
		if (UserMgr.isPremium()) {
			return;
		}
		rewardedLoadCallbacks = callbacks;
		loadRewardedVideoAd(forceReload);
	}

	/**
	 * Stores the show callbacks for the listeners. When an ad is held and not yet marked shown, it
	 * marks it SHOWN, pauses sound and returns. Otherwise it flags the show as pending and starts
	 * a load, leaving a load already in flight alone.
	 */
	public void showRewardedAd(MainRewardedAd_ShowCallbacks showRewardedCallbacks) {
		try {
			rewardedShowCallbacks = showRewardedCallbacks;
			if (rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady())) {
				if (rewardedState != REWARDED_SHOWN) {
					rewardedState = REWARDED_SHOWN;
					SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, true);
					SoodexApp.logDebug("ADS", "SHOWING Ad For " + rewardedShowCallbacks.getOrigin());
					return;
				}
			}

			// Reset
			if (rewardedState != REWARDED_PENDING) {
				// A pending load keeps its state so it is not restarted; any other state drops to
				// 0 so the load below actually starts.
				rewardedState = 0;
			}
			rewardedPending = true;
			loadRewardedVideoAd(false);
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	private void loadRewardedVideoAd(boolean forceReload) {
		// Before the ads SDK is ready this does nothing, and the load callbacks are not told.
		if (!isAdsSdkReady()) {
			SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
			return;
		}

		// A new load starts when forced or idle. LOADED reports success at once; PENDING or SHOWN
		// without force do nothing.
		if (forceReload || rewardedState == 0) {
			try {
				// The start time is zeroed until the load completes.
				rewardedState = REWARDED_PENDING;
				rewardedStartTime = 0;
				if (!AdsMgr.isMaxMediation()) {
					loadRewardedAd();
				} else {
					loadMaxRewardedAd();
				}

			} catch (Exception e) {
				SoodexApp.logException(e);
			}
		} else if (rewardedState == REWARDED_LOADED) {
			if (rewardedLoadCallbacks != null) {
				rewardedLoadCallbacks.onLoadSucceeded();
			}
		}
	}

	/**
	 * A failed AdMob load ends in onRewardedLoadFailed, which resets state and counts the attempt.
	 */
	RewardedAdLoadCallback rewardedLoadListener = new RewardedAdLoadCallback() {
		@Override
		public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
			onRewardedLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
		}

		@Override
		public void onAdLoaded(@NonNull RewardedAd ad) {
			// do nothing
		}
	};
	/**
	 * Dismissal returns to idle and resumes sound. A failed show also forces a new load and
	 * reports the failure once. A successful show marks SHOWN.
	 */
	FullScreenContentCallback rewardedCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			super.onAdDismissedFullScreenContent();
			SoodexApp.logDebug("ADS_REW", "onAdDismissedFullScreenContent");
			rewardedState = 0;
			rewardedAd = null;
			SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, false);
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			// Called when ad fails to show.
			super.onAdFailedToShowFullScreenContent(adError);
			rewardedAd = null;
			rewardedState = 0;
			SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, false);
			// Seconds between load completion and the failed show, for the log.
			long diff = (System.currentTimeMillis() - rewardedStartTime) / 1000; // in seconds

			// The ad is reloaded right away so a later request can be served.
			loadRewardedVideoAd(true);
			SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:" + diff + "\nMSG:" + adError.toString()));

			if (rewardedShowCallbacks != null) {
				rewardedShowCallbacks.onAdShowFailed();
				rewardedShowCallbacks = null;
			}
		}

		@Override
		public void onAdShowedFullScreenContent() {
			// Called when ad is shown.
			SoodexApp.logDebug("ADS_REW", "onAdShowedFullScreenContent");
			rewardedState = REWARDED_SHOWN;
			rewardedAd = null; // a Rewarded Ad cannot be shown more than once.
			if (rewardedShowCallbacks != null) {
				rewardedShowCallbacks.onAdShown();
			}
		}
	};

	private void loadRewardedAd() {
		rewardedAd = null;
		AdRequest adRequest = new AdRequest.Builder().build();
		// The default unit is used until enough failures move to the backfill unit; a dynamic unit
		// from the app replaces either one.
		String adUnitId = getString(R.string.ADMOB_REWARDED_DC_ID);
		// Load from back up?
		if (rewardedAttempts >= AdsMgr.backfillAttemptThreshold) {
			adUnitId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID);
		}

		try {
			if (SoodexApp.isAdMobDynamic()) {
				adUnitId = SoodexApp.getRewardedAdId(this);
			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
		if (rewardedLoadCallbacks != null) {
			rewardedLoadCallbacks.onLoadStarted();
		}
		// Loading and its load callback run with this activity as context.
		RewardedAd.load(this, adUnitId, adRequest, rewardedLoadListener);
		SoodexApp.logDebug("ADS_REW", "Rewarded_Load");
	}

	/**
	 * A reward returns the state to idle, restarts the ad timer, and tells the origin once.
	 */
	OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener() {
		@Override
		public void onUserEarnedReward(@NonNull RewardItem item) {
			SoodexApp.logDebug("ADS_REW", "onUserEarnedReward");
			rewardedState = 0;
			AdsMgr.resetAdTimer();
			if (rewardedShowCallbacks != null) {
				rewardedShowCallbacks.onUserEarnedReward();
				rewardedShowCallbacks = null;
			}
		}
	};

	// MAX Rewarded Ad
	private void loadMaxRewardedAd() {
		// The MAX ad is fetched by unit id and gets this listener again on each load.
		maxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.APPLOVIN_REWARDED_ID), this);
		maxRewardedAd.setListener(maxRewardedListener);
		if (rewardedLoadCallbacks != null) {
			rewardedLoadCallbacks.onLoadStarted();
		}
		maxRewardedAd.loadAd();
		SoodexApp.logDebug("ADS_REW", "Max Rewarded_Load");
	}

	/**
	 * Mirrors the AdMob rewarded callbacks for MAX: displayed reports onAdShown, a display failure
	 * returns to idle and reports once, and a reward goes the same way as AdMob.
	 */
	MaxRewardedAdListener maxRewardedListener = new MaxRewardedAdListener() {
		@Override
		public void onAdLoaded(MaxAd ad) {
			// do nothing
		}

		@Override
		public void onAdLoadFailed(String adUnitId, MaxError error) {
			// Load failures share onRewardedLoadFailed with the AdMob path.
			onRewardedLoadFailed(error.getCode(), error.getMessage());
		}

		@Override
		public void onAdDisplayed(MaxAd ad) {
			SoodexApp.logDebug("ADS_REW", "Max onAdDisplayed");
			if (rewardedShowCallbacks != null) {
				rewardedShowCallbacks.onAdShown();
			}
		}

		@Override
		public void onAdHidden(MaxAd ad) {
			// do nothing
		}

		@Override
		public void onAdClicked(MaxAd ad) {
			// do nothing
		}

		@Override
		public void onAdDisplayFailed(MaxAd ad, MaxError error) {
			SoodexApp.logDebug("ADS_REW", "Max onAdDisplayFailed");
			// Only the state resets here; the ad instance is kept.
			rewardedState = 0;

			if (rewardedShowCallbacks != null) {
				rewardedShowCallbacks.onAdShowFailed();
				rewardedShowCallbacks = null;
			}
		}

		@Override
		public void onUserRewarded(MaxAd ad, MaxReward reward) {
			SoodexApp.logDebug("ADS_REW", "Max onUserEarnedReward");
			rewardedState = 0;
			AdsMgr.resetAdTimer();
			if (rewardedShowCallbacks != null) {
				rewardedShowCallbacks.onUserEarnedReward();
				rewardedShowCallbacks = null;
			}

		}
	};

	/**
	 * Tells the load callbacks once, counts the attempt toward the backfill threshold, drops both
	 * ad objects, and marks the rewarded ad unavailable in AdsMgr.
	 */
	private void onRewardedLoadFailed(int errorCode, String errorMsg) {
		if (rewardedLoadCallbacks != null) {
			rewardedLoadCallbacks.onLoadFailed();
			rewardedLoadCallbacks = null;
		}
		rewardedAttempts++;
		rewardedAd = null;
		maxRewardedAd = null;

		rewardedState = 0;
		AdsMgr.setRewardedLoaded(false);

		SoodexApp.logDebug("ADS_REW", "Rewarded_onAdFailedToLoad Attempt #" + String.valueOf(rewardedAttempts) + "\nMsg: " + errorMsg);
	}

	/**
	 * Resets the attempt count, notes the load time for later logging, marks the ad LOADED and
	 * tells AdsMgr.
	 */
	private void onRewardedLoaded() {
		SoodexApp.logDebug("ADS_REW", "Rewarded_onAdLoaded!!");
		if (rewardedLoadCallbacks != null) {
			rewardedLoadCallbacks.onLoadSucceeded();
			rewardedLoadCallbacks = null;
		}
		rewardedAttempts = 0;
		rewardedStartTime = System.currentTimeMillis();
		rewardedState = REWARDED_LOADED;
		AdsMgr.setRewardedLoaded(true);
	}

	/**
	 * Offers to create an account, or to link one for players who already have an index. Yes opens
	 * the login flow; any other answer stores "spupg175".
	 */
	private void showLinkAccountDialog() {
		String msg = getString(R.string.ESI_descriptionCreate);
		if (UserMgr.getPlayerIndex() > 0) {
			msg = getString(R.string.ESI_descriptionLink);
		}
		final YesNoDialog dial = new YesNoDialog();
		Bundle bun = new Bundle();
		// YesNoDialog receives type 5 with a custom title and text, and button setting 0.
		bun.putInt("dialogType", 5);
		bun.putString("dialogTitle", getString(R.string.ESI_title));
		bun.putString("dialogText", msg);
		bun.putInt("dialogBtns", 0);
		dial.setArguments(bun);
		dial.setCallback(new YesNoDialog.YesNoDialog_Callbacks() {
			@Override
			public void onDialogResult(int resultType) {
				if (resultType == YesNoDialog.DIAGLOG_RES_YES) {
					showLoginIfNeeded();
				} else {
					SoodexApp.getSpMgr().putBoolean("spupg175", true);
				}
			}
		});
		showDialogFragment(dial, "css.g_YND", false);
	}

	/**
	 * Runs on the worker thread from initAdsSdk. The completion callback marks the SDK ready,
	 * copies the mute setting, and reports success.
	 */
	private static void initMobileAds(InitAdsSDK_Callbacks callback) {
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(SoodexApp.getAppContext(), new OnInitializationCompleteListener() {

			@Override
			public void onInitializationComplete(@NonNull InitializationStatus status) {
				adsSdkReady = true;
				SoodexApp.logDebug("ADS", "ADMOB initilized!");
				FirebaseMgr.logEvent("gads_sdk_ready", null);
				MobileAds.setAppMuted(SoodexApp.getSoundMgr().isMuted());
				callback.onSuccess();
			}
		});
	}

	/**
	 * Pushes the stored consent to each mediation partner before ads start. FULL configuration
	 * grants consent, passes the TCF string to Inneractive, sets LGPD when custom consent is
	 * requested, and starts the Facebook SDK with event logging and advertiser ID. Any other
	 * configuration denies consent to the partners; Facebook is not touched in that branch. An
	 * exception stops the remaining partners.
	 */
	private static void applyConsentToSdks(Context context) {
		try {
			if (ConsentMgr.getAdConfiguration() == IABTCF_helper.AdConfiguration.FULL) {

				String consentString = IABTCF_helper.getConsentString(context);

				AppLovinPrivacySettings.setHasUserConsent(true, context);

				// Inneractive
				InneractiveAdManager.setGdprConsent(true);
				InneractiveAdManager.setGdprConsentString(consentString);
				if (FirebaseMgr.isRequestCustomConsent()) {
					InneractiveAdManager.setLgpdConsent(true);
				}

				IronSource.setConsent(true);

				// The Facebook SDK is fully initialized only once, the first time consent is FULL.
				if (!FacebookSdk.isInitialized()) {
					FacebookSdk.setAutoInitEnabled(true);
					FacebookSdk.fullyInitialize();
				}

				FacebookSdk.setAutoLogAppEventsEnabled(true);
				FacebookSdk.setAdvertiserIDCollectionEnabled(true);

				VunglePrivacySettings.setGDPRStatus(true, "1.0.0");

				MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(context, 1);

				// Unity Ads reads consent through a committed MetaData entry.
				MetaData metaData = new MetaData(context);
				metaData.set("gdpr.consent", true);
				metaData.commit();

			} else {
				AppLovinPrivacySettings.setHasUserConsent(false, context);
				InneractiveAdManager.setGdprConsent(false);
				IronSource.setConsent(false);
				VunglePrivacySettings.setGDPRStatus(false, "1.0.0");
				MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(context, 0);

				MetaData metaData = new MetaData(context);
				metaData.set("gdpr.consent", false);
				metaData.commit();

			}
		} catch (Exception e) {
			SoodexApp.logException(e);
		}
	}

	/**
	 * Decides whether to preload an interstitial. Subscribed and premium users never load one. A
	 * cached unified ad counts as loaded at its cache time. Loading happens only when no recent
	 * load is pending or held, AdsMgr allows an interstitial, enough games were started, and the
	 * SDK is ready.
	 */
	private void tryLoadInterstitial() {
		if (UserMgr.isSubscribed() || UserMgr.isPremium()) {
			return;
		}
		if (FirebaseMgr.isInterstitialUnified()) {
			if (AdsMgr.getCachedInterstitial() != null) {
				interstitialStartTime = AdsMgr.getCachedInterstitialTime();
				interstitialState = INTERSTITIAL_LOADED;
			}
		}
		// A pending load younger than 2 minutes (120000 ms), or a loaded ad younger than the
		// remote timer, blocks a new load. For example, a load pending for 90 s returns here, but
		// one pending for 150 s is replaced.
		if ((interstitialState == INTERSTITIAL_PENDING && System.currentTimeMillis() - interstitialStartTime < 2 * 60 * 1000) || (interstitialState == INTERSTITIAL_LOADED && System.currentTimeMillis() - interstitialStartTime < FirebaseMgr.getInterstitialTimer())) {
			return;
		}
		if (!AdsMgr.shouldShowInterstitial()) {
			return;
		}
		if (UserStatsMgr.getGamesStarted(-1) >= FirebaseMgr.getInterstitialMinPlayed()) {
			if (adsSdkReady) {
				if (!AdsMgr.isMaxMediation()) {
					loadInterstitialAd();
				} else {
					loadMaxInterstitial();
				}

			} else {
				SoodexApp.logDebug("ADS_INT", "loadInterstitialAd: Ads provider not initialized yet..");
			}
		}
	}

	/**
	 * Retries a failed SDK start every 500 ms. The static count allows four retries after the
	 * first failure (counts 1 to 4 retry, 5 stops), and success resets the count and preloads an
	 * interstitial.
	 */
	InitAdsSDK_Callbacks initAdsCallbacks = new InitAdsSDK_Callbacks() {
		static final int MAX_FAILURES = 5;

		@Override
		public void onFailure() {
			adsInitFailures++;
			if (adsInitFailures < MAX_FAILURES) {
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						initAdsSdk(MainActivity.this, initAdsCallbacks);
					}
				}, 500);
			}
		}

		@Override
		public void onSuccess() {
			adsInitFailures = 0;
			if (AdsMgr.isAdsEnabled()) {
				tryLoadInterstitial();
			}
		}
	};

	/**
	 * Static, so the failure count is shared across activity instances.
	 */
	private static int adsInitFailures;

	// Will cache maps in local device if needed
	private void loadCaches() {
		// Maps cache
		runTaskFragment(new TF_mapsCache(), "css.t_MC");

		// Own ADS cache
		runTaskFragment(new TF_ownAdsCache(), "css.t_OAC");

		// Master Level Maps cache
		if (UserMgr.getCurrentLevel() > 400) {
			// The master levels cache is only fetched once the player is past level 400; each
			// cache task is throttled by its tag.
			runTaskFragment(new TF_masterLevelsCache(), "css.t_MLC");
		}
	}

	/**
	 * Interstitial states follow the rewarded pattern: 0 idle, then pending, then loaded.
	 */
	static final int INTERSTITIAL_PENDING = 1;
	static final int INTERSTITIAL_LOADED = 2;
	private InterstitialAd interstitialAd;
	/**
	 * Counts failed AdMob loads. At 6 or more, showInterstitialAd can fall back to the app's own
	 * ad, and the remote attempt limit stops retries.
	 */
	private int interstitialAttempts = 0;
	private int interstitialState = 0;
	/**
	 * Time of the last load start or cached load; tryLoadInterstitial ages pending and loaded ads
	 * against it.
	 */
	private long interstitialStartTime = 0;
	/**
	 * Registered as a field initializer, so it is in place before the activity starts. When the
	 * own-ad screen returns, the ad timer restarts and the held game intent is started.
	 */
	ActivityResultLauncher ownAdLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			AdsMgr.resetAdTimer();
			interstitialState = 0;
			interstitialAd = null;
			SoodexApp.logDebug("ADS_INT", "OwnInterstitial_Dismissed.");
			resumePendingAction();
		}
	});
	/**
	 * Dismissal and failure both end in resumePendingAction, so the game starts however the ad
	 * ends. A failed show also retries the load, and a shown ad counts toward revenue and the
	 * interstitial count.
	 */
	FullScreenContentCallback interstitialCallback = new FullScreenContentCallback() {
		@Override
		public void onAdDismissedFullScreenContent() {
			// Each AdMob interstitial can be shown once, so the reference is dropped and the state
			// returns to idle.
			interstitialState = 0;
			interstitialAd = null;
			SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, false);
			SoodexApp.logDebug("ADS_INT", "Interstitial_Dismissed.");
			resumePendingAction();
			AdsMgr.resetAdTimer();
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			interstitialAd = null;
			interstitialState = 0;
			FirebaseMgr.logEvent("main_ad_int_show_failed", null);
			SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, false);
			tryLoadInterstitial();
			SoodexApp.logDebug("ADS_INT", "Interstitial_Failed_to_show.");
			SoodexApp.logException(new Exception(adError.getMessage()));
			resumePendingAction();
		}

		@Override
		public void onAdShowedFullScreenContent() {
			interstitialAd = null;
			interstitialState = 0;

			UserMgr.trackAdRevenue(2);
			UserMgr.incrementInterstitialCount();
			SoodexApp.logDebug("ADS_INT", "Interstitial_shown");

			AdsMgr.resetAdTimer();
			FirebaseMgr.logEvent("main_ad_int_show_ok", null);
		}
	};

	/**
	 * Replaced by a new instance on each MAX load.
	 */
	private MaxInterstitialAd maxInterstitialAd;

	/**
	 * Runs every data migration owed since the build stored under "sp1". It returns false when a
	 * step fails or the preferences are missing. For example, a stored build of 128 and current
	 * build 134 runs steps 129 to 134, where only 129 and 133 do work.
	 */
	public boolean checkVersionChange() {
		if (SoodexApp.initSpMgr(context) != null) {
			int currentBuild = SoodexApp.initSpMgr(context).getInt("sp1", 0);
			int newBuild = SoodexApp.getBuildNumber();
			// On first install the current build is stored and the step loop is skipped.
			if (currentBuild == 0) { // first run
				SoodexApp.initSpMgr(context).putInt("sp1", newBuild);
				logInitialEvents();
				currentBuild = newBuild; // no need to go over the steps...
			}
			if (currentBuild < newBuild) { // new version installed
				AdsMgr.onVersionUpgrade();
			}
			// Steps run in ascending build order whatever the order of the cases below, and each
			// completed step is saved at once. A step that returns false is not saved and runs
			// again on the next launch.
			while (currentBuild < newBuild) {
				currentBuild++;
				switch (currentBuild) {
				// A device language starting with "ja" or "hi" that differs from the stored "sp9"
				// language shows the language dialog; other cases hide it.
				case 12:
					String oldLang9 = SoodexApp.initSpMgr(context).getString("sp9", null);
					String lang12 = Locale.getDefault().getLanguage();
					if ((lang12.substring(0, 2).contains("ja") && !"ja".equals(oldLang9))
							|| (lang12.substring(0, 2).contains("hi") && !"hi".equals(oldLang9))
					) {
						LanguageMgr.setLanguageDialogVisible(true);// switch APP LANGUAGE FLAG
						break;
					}
					if (currentBuild > 0) {
						LanguageMgr.setLanguageDialogVisible(false);
					}
					break;
				// The same check for "ko", without hiding the dialog otherwise.
				case 13:
					String oldLang9a = SoodexApp.initSpMgr(context).getString("sp9", null);
					String lang13 = Locale.getDefault().getLanguage();
					if (lang13.substring(0, 2).contains("ko") && !"ko".equals(oldLang9a)) {
						LanguageMgr.setLanguageDialogVisible(true);// switch APP LANGUAGE FLAG
					}
					break;
				case 17:
					// A failed legacy upgrade stops the migrations at this build.
					if (!UserMgr.upgradeLegacyData()) {
						return false;
					}
					break;
				case 53:
					TutorialMgr.clearTutorial(TutorialMgr.Tutorial.GAMEPLAY);
					break;
				// Builds 65 and 105 both run the score rebuild in the background; later steps do
				// not wait for it.
				case 65:
					new updateV65Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case 90:
					UserMgr.clearLastSyncTime();
					SoodexApp.setSpareFlag(false);
					break;
				case 105:
					new updateV65Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case 106:
					TutorialMgr.setTutorialProgress(8);
					break;
				case 113:
					SoodexApp.initSpMgr(context).putBoolean("sp_fix207", true);
					break;
				// Shifts every nonzero character of "spus_0332" up by 100. For example, code 1
				// becomes 101 and code 2 becomes 102. The string is stored back only if a
				// character changed.
				case 129: // Encode old data
					String oldData = SoodexApp.getSpMgr().getString("spus_0332", "");
					boolean changed = false;
					for (int i = 0; i < oldData.length(); i++) {
						if (oldData.charAt(i) > 0) {
							char[] newData = oldData.toCharArray();
							newData[i] = (char) (oldData.charAt(i) + 100);
							oldData = new String(newData);
							changed = true;
						}
					}
					if (changed) {
						SoodexApp.getSpMgr().putString("spus_0332", oldData);
					}
					break;
				case 133: // Reprocess sp_0330 / sp_0332
					String proCounter = SoodexApp.getSpMgr().getString("spus_0332", "");
					if (proCounter != null && !proCounter.equals("")) {
						char[] dataD = proCounter.toCharArray();
						try {
							// Moves characters one place left from index 6 onward and zeroes the
							// last one, dropping index 5. For example, "abcdefgh" becomes
							// "abcdegh" plus a 0 character.
							for (int i = 5; i < dataD.length - 1; i++) {
								dataD[i] = proCounter.charAt(i + 1);
							}
							dataD[dataD.length - 1] = 0;
						} catch (Exception ignored) {
						}
						proCounter = new String(dataD);
					}
					// Without a daily challenge manager, day 31 is assumed, so the whole month
					// counts.
					int currentDay = 31;
					try {
						if (SoodexApp.getDailyChallengeMgr() != null) {
							currentDay = SoodexApp.getDailyChallengeMgr().getDay();
						}
					} catch (Exception e2) {
						SoodexApp.logException(e2);
					}
					String[] parsedArray8 = UserMgr.loadDcProgressCache();
					String monthToClean8 = parsedArray8[1];
					int monthTotal = 0;
					// Index 0 is an offset, so days start at 1. Days after the current day are
					// zeroed and earlier days are summed as digits. For example, on day 3,
					// "012110" sums 1+2+1=4 and becomes "012100".
					for (int i = 1; i < monthToClean8.length(); i++) { // 1: Offset at 0
						if (i >= currentDay + 1) {
							monthToClean8 = SoodexTools.replaceCharAt(monthToClean8, '0', i);
						} else {
							monthTotal += Character.getNumericValue(monthToClean8.charAt(i));
						}
					}
					parsedArray8[1] = monthToClean8;
					try {
						if (SoodexApp.getDailyChallengeMgr() != null) {
							int monthLength8 = SoodexApp.getDailyChallengeMgr().getDaysInMonth();
							// A nonzero digit on the month's last day adds 100 to the total.
							int lastDayDigit = Character.getNumericValue(monthToClean8.charAt(monthLength8));
							if (lastDayDigit > 0) {
								monthTotal += 100;
							}
						}
						// The total is stored as a single character code, not as digits.
						parsedArray8[2] = String.valueOf((char) monthTotal);
					} catch (Exception e2) {
						SoodexApp.logException(e2);
					}
					SoodexApp.getSpMgr().putString("spus_0330", SoodexTools.joinStrings(parsedArray8, '|'));
					if (SoodexApp.getDailyChallengeMgr() != null) {
						try {
							int dcPosition = SoodexApp.getDailyChallengeMgr().getPosition();
							// The same total is written into the counter at the month's position,
							// if the counter is long enough.
							if (dcPosition > 0 && proCounter != null && proCounter.length() > dcPosition) {
								proCounter = SoodexTools.replaceCharAt(proCounter, (char) monthTotal, dcPosition);
							}
						} catch (Exception e2) {
							SoodexApp.logException(e2);
						}
					}
					SoodexApp.getSpMgr().putString("spus_0332", proCounter);
					// "spus_0331" is set to 1 before the daily challenge sync.
					SoodexApp.getSpMgr().putInt("spus_0331", 1);
					syncDailyChallengeProgress();
					if (SoodexApp.getDailyChallengeMgr() != null) {
						String query2 = null;
						try {
							// Daily challenge rows dated after the current date key lose their
							// fld5 and fld14 values.
							query2 = "UPDATE tbl3 SET fld5 = NULL, fld14 = NULL  WHERE _id > " + SoodexApp.getDailyChallengeMgr().getDateKey();
							DBManager.getInstance().execSql(query2);
						} catch (Exception e) {
							SoodexApp.reportException(e, query2);
						}
					}
					if (SoodexApp.getDailyChallengeMgr() != null) {
						if (SoodexApp.getDailyChallengeMgr().getUnlockedDay() > SoodexApp.getDailyChallengeMgr().getDateKey()) {
							SoodexApp.getSpMgr().putInt("dc002", SoodexApp.getDailyChallengeMgr().getDateKey());
						}
					}
					SoodexApp.getSpMgr().putBoolean("dc003", true);
					break;
				case 161:
					try {
						SoodexApp.getSpMgr().putString("sp_mg001", "0|0|0|0");
						SoodexApp.getSpMgr().putInt("sp_mg002", 13);
						// The timestamp is set two days back: 1000 * 60 * 60 * 24 * 2 = 172800000
						// ms.
						SoodexApp.getSpMgr().putLong("sp_mg003", System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 2);
					} catch (Exception e2) {
						SoodexApp.logException(e2);
					}
					break;
				case 168:
					String proCounter168 = SoodexApp.getSpMgr().getString("spus_0332", "");
					int year168;
					int month168;
					// Year and month come from the daily challenge manager, or from Calendar with
					// its zero-based month shifted by 1 if the manager throws.
					try {
						DailyChallengeMgr ptMgr = new DailyChallengeMgr(MainActivity.this);
						year168 = ptMgr.getYear();
						month168 = ptMgr.getMonth();
					} catch (Exception e2) {
						Calendar c = Calendar.getInstance();
						year168 = c.get(Calendar.YEAR);
						month168 = c.get(Calendar.MONTH) + 1; // January is 0
					}
					int mPosition168;
					try {
						mPosition168 = DailyChallengeMgr.getMonthPosition(year168, month168);
					} catch (Exception e2) {
						SoodexApp.logException(e2);
						// Without a month position this step fails, and migrations stop here.
						return false;
					}
					int cut168 = 0;
					boolean hasChanged168 = false;
					// Each position up to the month position takes the character 24 places further
					// on when that one is larger. For example, with month position 3, positions 0
					// to 3 are compared with 24 to 27.
					for (; cut168 <= mPosition168 && cut168 < proCounter168.length(); cut168++) {
						if (proCounter168.length() > cut168 + 24
								&& proCounter168.charAt(cut168 + 24) > proCounter168.charAt(cut168)) {
							proCounter168 = SoodexTools.replaceCharAt(proCounter168, proCounter168.charAt(cut168 + 24), cut168);
							hasChanged168 = true;
						}
					}
					// Save
					if (hasChanged168) {
						// When changed, the counter is cut to cut168 characters, the month
						// position plus 1 capped at its length, and the last sync time is cleared.
						SoodexApp.getSpMgr().putString("spus_0332", proCounter168.substring(0, cut168));
						SoodexApp.getSpMgr().putInt("spus_0331", 1);
						UserMgr.clearLastSyncTime();
					}
					break;
				case 179:// Unlimited
					CoinMgr.enableUnlimited();
					SoodexApp.getSpMgr().remove("spdcg_001");
					break;
				case 182:
					SoodexApp.getSpMgr().putBoolean("spupg175", true);
					break;
				case 199:
					SoodexApp.getSpMgr().remove("css.m_AM_001");
					SoodexApp.getSpMgr().remove("css.m_AM_002");
					break;
				case 200:
					try {
						// A stored mode of 2 or 3 moves to GameSetupMgr; the old key is removed
						// whatever its value.
						int mode = SoodexApp.initSpMgr(context).getInt("sp16b", 1);
						if (mode == 2 || mode == 3) {
							GameSetupMgr.setValidationMode(mode);
						}
						SoodexApp.initSpMgr(context).remove("sp16b");
					} catch (Exception e) {
						SoodexApp.logException(e);
					}
					break;
				case 218: // remove old tutorial keys
					TutorialMgr.removeLegacyTutorialKeys();
					break;
				case 237:
					SoodexApp.getSpMgr().putBoolean("fbc+1300", true);
					break;
				case 230:
					pendingLinkDialog = true;
					int[] themeAndBor = ThemeMgr.loadThemeSettings();
					// A stored border of 5 becomes 6, and players at level 1000 or above get the
					// "css.g_MLF_001" flag.
					if (themeAndBor[1] == 5) {
						themeAndBor[1] = 6;
						ThemeMgr.saveThemeSettings(themeAndBor[0], 6);
					}
					if (UserMgr.getCurrentLevel() >= 1000) {
						SoodexApp.getSpMgr().putBoolean("css.g_MLF_001", true);
					}
					break;
				case 247:
					// With difficulty 4 selected and tier 5, the product purchased flag is
					// cleared.
					if (UserMgr.getSelectedDifficulty() == 4 && UserMgr.getDifficultyTier() == 5) {
						UserMgr.setProductPurchased(false);
					}
					break;
				default:
					break;
				}

				// Saving after each step means a crash later in the loop resumes from the next
				// build.
				SoodexApp.initSpMgr(context).putInt("sp1", currentBuild);
			}
		} else {
			// Without the preferences manager no step can run, so the check fails.
			SoodexApp.logException(new Exception("SPMgr Nulo! en Splash->checkVersionChange()"));
			return false;
		}
		return true;
	}

	/**
	 * Starts the held game intent only while the game activity is destroyed or requested, then
	 * marks it started. A later call from another ad callback therefore does not start the game
	 * twice.
	 */
	private void resumePendingAction() {
		if (SoodexApp.getActivityStatus() == SoodexApp.GameActivityStatus.destroyed
				|| SoodexApp.getActivityStatus() == SoodexApp.GameActivityStatus.requested) {
			if (pendingIntent != null) {
				startActivity(pendingIntent);
				SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.started);
			} else {
				SoodexApp.logException(new NullPointerException("resumePendingAction(): mIntent Null"));
			}
		}
	}

	public void showInterstitialAd(Intent intent) {
		// A destroyed activity cannot show an ad or start the game, so it only logs.
		if (isDestroyed()) {
			FirebaseMgr.logEvent("main_ad_intshow_destroyed", null);
			return;
		}
		// The intent is held until the ad or its fallback finishes, then resumePendingAction
		// starts it.
		pendingIntent = intent;
		SoodexApp.logDebug("ADS_INT", "showInterstitialAd");
		// The loading overlay covers the screen while the ad is arranged; its tag is reset so taps
		// can hide it after 4 seconds.
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setTag(0);// reset

		// Subscribed or premium users, and players below the minimum games started, go straight to
		// the game.
		if (!UserMgr.isSubscribed() && !UserMgr.isPremium() && UserStatsMgr.getGamesStarted(-1) >= FirebaseMgr.getInterstitialMinPlayed()) {
			// When AdsMgr does not allow an interstitial now, the game starts without one.
			if (!AdsMgr.shouldShowInterstitial()) {
				resumePendingAction();
				return;
			}
			// Marks the game launch as requested, so resumePendingAction can start the game when
			// the ad closes.
			SoodexApp.setActivityStatus(SoodexApp.GameActivityStatus.requested);

			if (!AdsMgr.isMaxMediation()) {
				// With the unified setting, the ad cached in AdsMgr is used.
				if (FirebaseMgr.isInterstitialUnified()) {
					interstitialAd = AdsMgr.getCachedInterstitial();
				}
				if (interstitialAd != null) {
					interstitialAd.setFullScreenContentCallback(interstitialCallback);

					// The show is posted 500 ms later; the game then starts from
					// interstitialCallback when the ad is dismissed or fails.
					getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, true);
								interstitialAd.show(MainActivity.this);
								if (FirebaseMgr.isInterstitialUnified()) {
									AdsMgr.markInterstitialShown();
								}
								interstitialState = 0;
								FirebaseMgr.logEvent("main_ad_int_show_ok", null);
							} catch (Exception e) {
								SoodexApp.recordCrashMessage("interstitial_show_runnable");
								SoodexApp.logException(e);
							}
						}
					}, 500);

				} else {
					FirebaseMgr.logEvent("main_ad_int_show" + (!SoodexApp.isNetworkAvailable() ? "_noin" : "_noad"), null);
					// The app's own ad is shown only after 6 failed loads and enough games
					// started. For example, 5 failures start the game directly, while 6 launch the
					// own ad, and the game starts when it returns.
					if (UserStatsMgr.getGamesStarted(-1) >= FirebaseMgr.getOwnAdsMinPlayed()
							&& interstitialAttempts >= 6
					) {
						SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
						ownAdLauncher.launch(AdsMgr.buildOwnAdIntent(MainActivity.this)); // go to own Ad
						FirebaseMgr.logEvent("main_ad_int_own_ad", null);
					} else {
						resumePendingAction();
					}
				}
			} else {
				// With MAX, the game resumes from onAdHidden or onAdDisplayFailed after showAd.
				if (maxInterstitialAd != null && maxInterstitialAd.isReady()) {
					SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, true);
					maxInterstitialAd.showAd();
					FirebaseMgr.logEvent("main_ad_intmax_show_ok", null);
				} else {
					FirebaseMgr.logEvent("main_ad_intmax_show_" + (!SoodexApp.isNetworkAvailable() ? "_noin" : "_noad"), null);
					if (UserStatsMgr.getGamesStarted(-1) >= FirebaseMgr.getOwnAdsMinPlayed()
							&& interstitialAttempts >= 6
					) {
						SoodexApp.logDebug("ADS_INT", "No Interstitial, showing alternative");
						ownAdLauncher.launch(AdsMgr.buildOwnAdIntent(MainActivity.this)); // go to own Ad
						FirebaseMgr.logEvent("main_ad_intmax_own_ad", null);
					} else {
						resumePendingAction();
					}
				}
			}
		} else {
			resumePendingAction();
		}
	}

	// Admob ----------------------------------------------------------------------------------
	private void loadInterstitialAd() {
		// Posted to the UI thread so callers on other threads can start a load.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SoodexApp.logDebug("ADS_INT", "load interstitial attempt " + interstitialAttempts);

					// The start-screen unit is the default, the unified unit replaces it when
					// enabled, and a dynamic unit id replaces either one.
					String adId = getString(R.string.ADMOB_INTERSTITIAL_START_ID);
					if (FirebaseMgr.isInterstitialUnified())
						adId = getString(R.string.ADMOB_INTERSTITIAL_ID);
					try {
						if (SoodexApp.isAdMobDynamic()) {
							adId = SoodexApp.getInterstitialAdId(MainActivity.this);
						}
					} catch (Exception eid) {
						SoodexApp.logException(eid);
					}

					AdRequest adRequest = new AdRequest.Builder().build();

					// Marked pending with a timestamp before loading, so tryLoadInterstitial does
					// not start a second load for 2 minutes.
					interstitialState = INTERSTITIAL_PENDING;
					interstitialStartTime = System.currentTimeMillis();

					InterstitialAd.load(MainActivity.this, adId, adRequest, new InterstitialAdLoadCallback() {
						@Override
						public void onAdLoaded(@NonNull InterstitialAd ad) {
							// do nothing
						}

						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
							interstitialAd = null;
							interstitialState = 0;
							interstitialStartTime = 0;
							interstitialAttempts++;
							// Retries stop once the attempts reach the remote limit.
							if (interstitialAttempts >= FirebaseMgr.getMainIntLoadAttempts()) {
								return;
							}
							if (!isPaused) {
								// A retry is scheduled only while not paused and with the game
								// activity closed. The delay is 2^min(6, attempts) seconds: 1
								// attempt gives 2 s, 3 give 8 s, and 6 or more give 64 s.
								if (SoodexApp.getActivityStatus() == SoodexApp.GameActivityStatus.destroyed) {
									long currentDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, interstitialAttempts)));
									getHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											tryLoadInterstitial();
										}
									}, currentDelay);
								}
							}
							FirebaseMgr.logEvent("main_ad_int_load_fail_" + loadAdError.getCode() + (!SoodexApp.isNetworkAvailable() ? "_noin" : ""), null);
							SoodexApp.logDebug("ADS_INT", "Interstitial_onAdFailedToLoad\nAttempts: " + String.valueOf(interstitialAttempts) + "\n Msg: " + loadAdError.toString());
						}
					});
					// Logged when the request is made, before its outcome is known.
					FirebaseMgr.logEvent("main_ad_int_load" + (!SoodexApp.isNetworkAvailable() ? "_noin" : ""), null);
				} catch (Exception e) {
					SoodexApp.logException(e);
				}
			}
		});
	}

	// MAX Interstitial -------------------------------------------------
	void loadMaxInterstitial() {
		SoodexApp.logDebug("ADS_INT", "Max load interstitial attempt " + maxInterstitialAttempts);
		// Each load creates a new MAX interstitial with this listener, replacing the previous one.
		maxInterstitialAd = new MaxInterstitialAd(getString(R.string.APPLOVIN_INTERSTITIAL_ID), MainActivity.this);
		maxInterstitialAd.setListener(maxInterstitialListener);
		interstitialState = INTERSTITIAL_PENDING;
		interstitialStartTime = System.currentTimeMillis();
		maxInterstitialAd.loadAd();
	}

	/**
	 * Counts failed MAX loads against the remote attempt limit and sets the retry delay.
	 */
	private int maxInterstitialAttempts;
	MaxAdListener maxInterstitialListener = new MaxAdListener() {

		@Override
		public void onAdLoaded(final MaxAd ad) {
			// do nothing
		}

		@Override
		public void onAdLoadFailed(final String adUnitId, final MaxError error) {
			// Retry with exponentially higher delays up to a maximum delay of 64 seconds
			maxInterstitialAd = null;
			interstitialState = 0;
			interstitialStartTime = 0;
			maxInterstitialAttempts++;
			SoodexApp.logDebug("ADS_INT", "Max Interstitial failed: " + error.getMessage());
			interstitialState = 0;
			// After a failure, the start time is set to now.
			interstitialStartTime = System.currentTimeMillis();
			if (maxInterstitialAttempts >= FirebaseMgr.getMainIntLoadAttempts()) {
				return;
			}
			if (!isPaused) {
				// Uses the same delay formula as AdMob, 2^min(6, attempts) seconds. For example, 2
				// failures wait 4 s. Unlike the AdMob path, the retry does not depend on the game
				// activity's status.
				long currentDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, maxInterstitialAttempts)));
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						loadMaxInterstitial();
					}
				}, currentDelay);
			}
			FirebaseMgr.logEvent("main_ad_intmax_load_fail_" + error.getCode() + (!SoodexApp.isNetworkAvailable() ? "_noin" : ""), null);
			SoodexApp.logDebug("ADS_INT", "MaxInterstitial_onAdFailedToLoad" + "\nAttempts: " + String.valueOf(maxInterstitialAttempts) + "\n Msg: " + error.getMessage());
		}

		@Override
		public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
			// A failed display drops the ad, resumes sound, starts a new load and then starts the
			// held game.
			maxInterstitialAd = null;
			interstitialState = 0;
			interstitialStartTime = 0;
			SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, false);
			FirebaseMgr.logEvent("main_ad_intmax_show_fail", null);
			tryLoadInterstitial();
			SoodexApp.logDebug("ADS_INT", "MaxInterstitial_Failed_to_show.");
			SoodexApp.logException(new Exception(error.getMessage()));
			resumePendingAction();
		}

		@Override
		public void onAdDisplayed(final MaxAd ad) {

			SoodexApp.logDebug("ADS_INT", "Max Interstitial_shown");
		}

		@Override
		public void onAdHidden(final MaxAd ad) {
			// Once the ad closes, the game starts and the ad timer restarts.
			maxInterstitialAd = null;
			interstitialState = 0;
			interstitialStartTime = 0;
			SoodexApp.getSoundMgr().setPausedForAd(MainActivity.this, false);
			resumePendingAction();
			UserMgr.incrementInterstitialCount();
			AdsMgr.resetAdTimer();
			FirebaseMgr.logEvent("main_ad_intmax_show_ok", null);
			SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdHidden");
		}

		@Override
		public void onAdClicked(final MaxAd ad) {
			SoodexApp.logDebug("ADS_INT", "Max Interstitial onAdClicked");
		}
	};

	/**
	 * Refreshes UMP consent info and stores it in consentInformation; both outcomes are ignored
	 * here.
	 */
	public void initConsentForm() {
		// Create a ConsentRequestParameters object.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				// Do not tag for under age of consent
				.setTagForUnderAgeOfConsent(false).build();

		consentInformation = UserMessagingPlatform.getConsentInformation(this);

		consentInformation.requestConsentInfoUpdate(
				this, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						// do nothing
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						// do nothing
					}
				});
	}

	private void loadConsentForm() {
		// Loads a consent form. Must be called on the main thread.
		UserMessagingPlatform.loadConsentForm(MainActivity.this,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						// The form is shown only if UMP still reports REQUIRED when it finishes
						// loading.
						MainActivity.this.consentForm = consentForm;
						if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							consentForm.show(
									MainActivity.this,
									new ConsentForm.OnConsentFormDismissedListener() {
										@Override
										public void onConsentFormDismissed(FormError formError) {
											// Handle dismissal by reloading form.
											if (!isFinishing() && !isPaused) {
												// After the form closes, the whole consent check
												// runs again, so the new status reaches
												// consentCheckCallback; this is skipped while
												// finishing or paused.
												requestConsentUpdate(false, false);
											}
										}
									});
						}
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError formError) {
						// Handle the error.
						SoodexApp.logDebug("GDPR Consent Form", formError.getMessage());
						// A form that cannot load counts as no consent, which reopens consent
						// dialog type 1.
						if (consentCheckCallback != null) {
							consentCheckCallback.onConsentChecked(false);
						}
					}
				});
	}

	/**
	 * Opens the UMP privacy options form; an error when it closes is shown as a toast.
	 */
	public void showPrivacyOptions() {
		UserMessagingPlatform.showPrivacyOptionsForm(this, new ConsentForm.OnConsentFormDismissedListener() {
			@Override
			public void onConsentFormDismissed(FormError formError) {
				if (formError != null) {
					SoodexApp.showToast(context, formError.getMessage());
				}
			}
		});
	}
}
