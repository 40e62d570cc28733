/*
 * Runs one event level's difficulty picker as a dialog. It spins a wheel whose result is drawn in
 * advance from tier odds, or lets the user skip the wheel and choose any difficulty by watching a
 * rewarded video or spending coins. Progress is mirrored into EventMgr's saved state (level,
 * difficulty, wheel index), so reopening the dialog for the same level resumes at play options or
 * at the difficulty buttons. Rewarded video runs through either Google Mobile Ads or AppLovin MAX,
 * with adState as a shared 0–3 state machine, retry backoff, an expiry timer, and a preference
 * flag that keeps a reward earned while the fragment's state was being saved. Choosing a
 * difficulty builds the event level, derives a numeric game id and starts GameActivity.
 */
package com.valtetor.sudoku.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.EventLevelGenerator;
import com.valtetor.sudoku2.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rubikstudio.library.LuckyWheelView;
import rubikstudio.library.model.LuckyItem;

public class EventWheelDialog extends SDX_DialogFragment {

    /**
     * Created lazily by getHandler; every delayed runnable here (expiry, reward fallback, load
     * retries) is posted to it.
     */
    private Handler handler;

    private int selectedIndex; // predefined on onCreateView
    /**
     * The default is replaced in onCreate by the remote threshold.
     */
    private int rewardLimit = 20;

    /**
     * Holds exactly five LuckyItems in difficulty order 1..5, so a wheel index 0..4 maps to
     * difficulty index+1.
     */
    private List wheelItems = new ArrayList<LuckyItem>();


    private LuckyWheelView wheel;

    /* EVENT RELATED DATA */
    private EventLevelGenerator levelGenerator;
    private RewardedAd rewardedAd;
    private MaxRewardedAd maxRewardedAd;
    /**
     * Event level this dialog serves; it must be within 1..getMedalUnit() for startGame and the
     * saved-state resume to proceed.
     */
    private int level;
    /**
     * Starts true so no retry or auto-show acts before the first onResume; flipped by
     * onPause/onResume.
     */
    private boolean paused = true;
    /**
     * Prefix for the analytics event logged on a difficulty tap, recording how the choice was
     * unlocked.
     */
    private String rewardSource;
    /**
     * Preference key that persists a reward earned while the dialog could not update its views;
     * onResume checks it and showDifficultyButtons clears it.
     */
    private String pendingRewardPref = "SP_EWD_PenRew";
    private View rootView;
    /**
     * Set in onSaveInstanceState while an ad is showing; the reward callbacks then write the
     * preference instead of touching the views.
     */
    private boolean rewardPending = false;


    /**
     * Rejects an out-of-range level with a database error toast before generating anything, then
     * saves the generated level and launches it, possibly behind an interstitial; any exception is
     * logged and the dialog is dismissed.
     */
    private void startGame(final int diff) {

        try {
            if (level < 1 || level > SoodexApp.getEventMgr().getMedalUnit()) {
                SoodexApp.logException(new InvalidParameterException());
                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                return;
            }

            // Persists the level for this event, level number and difficulty; launching only
            // proceeds when the save reports success.
            boolean createSuccess = levelGenerator.saveEventLevel(SoodexApp.getEventMgr().getEventId().ordinal(), level, diff, "NULL");


            if (createSuccess) {
                // The id is the event year's digits followed by the two-digit event ordinal and
                // two-digit level, e.g. ordinal 3 and level 7 append "0307"; a string beyond int
                // range throws and falls to the catch.
                int game_id = Integer.parseInt(SoodexApp.getEventMgr().getYear() + String.format(Locale.ROOT, "%02d", SoodexApp.getEventMgr().getEventId().ordinal()) + String.format(Locale.ROOT, "%02d", level));


                Intent intent = new Intent(getActivity(), GameActivity.class);
                intent.putExtra("sudoku_id", game_id);
                intent.putExtra("isEvent", true);
                intent.putExtra("doNotPause", true);
                // Clears any GameActivity already above this one in the task so the new event game
                // is the one shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Check if inter must be shown
                if (AdsMgr.shouldShowInterstitial()) {
                    ((MainActivity) getActivity()).showInterstitialAd(intent);
                } else {
                    startActivity(intent);
                }
                // Dismissed in both launch branches so the picker is gone when the user returns.
                dismiss();
            } else {
                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
            }


        } catch (Exception ex) {
            SoodexApp.logException(ex);
            dismiss();
        }

    }

    /**
     * Shared by the five difficulty buttons; each button's tag holds its difficulty as text.
     */
    View.OnClickListener difficultyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playClickSound();
            final int diff = Integer.valueOf(view.getTag().toString());

            try {
                // The event name joins the unlock source, the user's tier, the saved difficulty
                // and the tapped one; failures here only get logged and do not block the start.
                String event = rewardSource + String.valueOf(UserMgr.getDifficultyTier()) + "_" + String.valueOf(SoodexApp.getEventMgr().loadSavedState()[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()]) + "_" + view.getTag().toString();
                FirebaseMgr.logPrefixedEvent(event, null);
            } catch (Exception ex) {
                SoodexApp.logException(ex);
            }

            // Only 1..5 are valid; anything else is logged and no game starts, though the
            // difficulty is still tracked below.
            if (diff < 1 || diff > 5)
                SoodexApp.logException(new InvalidParameterException("Difficulty: " + String.valueOf(diff)));
            else {
                // Wheel index -2 marks that the difficulty was chosen from the buttons, matching
                // what showDifficultyButtons stores.
                SoodexApp.getEventMgr().saveState(level, diff, -2);
                startGame(diff);
            }
            AdsMgr.trackDifficulty(diff);

        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            level = savedInstanceState.getInt("level");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        rewardLimit = FirebaseMgr.getRewardedAdPrizeThreshold();

        if (savedInstanceState == null) {
            // Requires the creator to pass a "level" argument; with no arguments bundle this
            // throws.
            level = getArguments().getInt("level");
        } else {
            level = savedInstanceState.getInt("level");
        }

        // Prepare level generator early
        this.levelGenerator = new EventLevelGenerator(
                SoodexApp.getEventMgr().getYear(),
                SoodexApp.getEventMgr().getEventId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            level = savedInstanceState.getInt("level");
            // Restores whether a tap on the watch-ad button was still waiting for an ad, so
            // onResume can restart the load.
            adRequested = savedInstanceState.getBoolean("rwdPend", false);
        }

        rootView = inflater.inflate(R.layout.dialog_dc_wheel, container, false);
        wheel = (LuckyWheelView) rootView.findViewById(R.id.dcWheel_luckyWheel);

        // setupButtons must run after rootView is inflated; setupWheel needs wheel assigned first
        // and may immediately switch to play options or difficulty buttons from saved state.
        setupButtons();
        setupWheel(rootView);

        // The preload asks for the loading label, so the watch-ad button starts disabled until an
        // ad is ready.
        if (AdsMgr.shouldPreloadRewarded(AdsMgr.RewardedLocation.EVENT))
            loadRewardedVideo(true);


        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        // Resumes a load the user had asked for before the dialog was paused or recreated.
        if (adRequested)
            loadRewardedVideo(false);

        // A reward stored in preferences while the dialog was away is honoured here by unlocking
        // the difficulty buttons.
        if (SoodexApp.getSpMgr().getBoolean(pendingRewardPref, false)) {
            showDifficultyButtons();
            rewardSource = "rwd_ads_wa_";
            FirebaseMgr.logPrefixedEvent("ev_rwd_by_workaround", null);
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putInt("level", level);
        outState.putBoolean("rwdPend", adRequested);
        super.onSaveInstanceState(outState);

        // adState 3 means an ad is on screen; any reward delivered after this point must be
        // persisted instead of applied to views that may be gone.
        if (adState == 3)
            rewardPending = true;

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Returns a wheel index 0..4 using cumulative thresholds from AdsMgr for the user's max tier;
     * any exception yields index 0 (easy).
     */
    private int pickWheelIndex() {
        try {
            int maxTier = getMaxDifficulty();

            final Random random = new Random(System.currentTimeMillis());
            final int chances[] = AdsMgr.getWheelOdds(maxTier);
            // nextInt(99)+1 yields 1..99; with hypothetical chances {40,70,90,98}, x=75 fails the
            // first two checks and returns 2, and x=99 returns 4.
            final int x = random.nextInt(99) + 1;

            if (x <= chances[0])
                return 0;
            else if (x <= chances[1])
                return 1;
            else if (x <= chances[2])
                return 2;
            else if (x <= chances[3])
                return 3;
            else
                return 4;
        } catch (Exception ex) {
            SoodexApp.logException(ex);
            return 0;
        }

    }

    /**
     * Finds the highest difficulty with a positive score, and 5 counts only for a max-tier user;
     * e.g. scores only at 2 and 3 give 3, while a master score without max tier falls through to
     * the lower checks.
     */
    private int getMaxDifficulty() {

        int maxTier = 1;
        if (UserMgr.isMaxTier() && UserMgr.getDifficultyScore(5) > 0)
            maxTier = 5;
        else if (UserMgr.getDifficultyScore(4) > 0)
            maxTier = 4;
        else if (UserMgr.getDifficultyScore(3) > 0)
            maxTier = 3;
        else if (UserMgr.getDifficultyScore(2) > 0)
            maxTier = 2;
        else
            maxTier = 1;

        return maxTier;

    }

    /**
     * new Handler() binds to the looper of the calling thread, so the first call must come from
     * the main thread.
     */
    private Handler getHandler() {
        if (handler == null)
            handler = new Handler();

        return handler;
    }

    /**
     * No-op if the handler was never created, since nothing could have been posted yet.
     */
    private void cancelCallback(Runnable r) {
        if (handler != null)
            handler.removeCallbacks(r);
    }

    /**
     * Picks the colour by how many items are already in wheelItems, so it must be called before
     * the item is added: easy gets the case 0 colour, normal the case 1 one, and so on; isPrimary
     * chooses between the unlocked and the greyed colour.
     */
    private int getItemColor(boolean isPrimary) {

        switch (wheelItems.size()) {
            case 0:
                return 0xFFB896DE;
            case 1:
                if (isPrimary)
                    return 0xFFA372C9;
                else
                    return 0xFFB5B5B5;
            case 2:
                if (isPrimary)
                    return 0xFF9154BC;
                else
                    return 0xFFA7A7A7;

            case 3:
                if (isPrimary)
                    return 0xFF7C4A9F;
                else
                    return 0xFF929292;

            case 4:
                if (isPrimary)
                    return 0xFF6E25A2;
                else
                    return 0xFF777777;
            default:
                return Color.BLACK;
        }


    }

    /**
     * Clears the pending-reward flag and rewrites the saved state with wheel index -2 while
     * keeping level and difficulty, so reopening this level lands here again; then it hides every
     * other control and shows only the difficulty group.
     */
    private void showDifficultyButtons() {
        SoodexApp.getSpMgr().remove(pendingRewardPref);

        final int[] s = SoodexApp.getEventMgr().loadSavedState();
        SoodexApp.getEventMgr().saveState(s[EventMgr.UnlockedLevelDifficulty.LEVEL.ordinal()], s[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()], -2);

        if (rootView != null) {
            try {
                rootView.findViewById(R.id.dcWheel_groupBtnSpin).setVisibility(View.GONE);
                rootView.findViewById(R.id.dcWheel_tvDifficultyLocked).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_luckyWheel).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_tvChooseTitle).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnWatchAd).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnBuy).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnPlay).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnsDifficulty).setVisibility(View.VISIBLE);
            } catch(Exception ex){
                SoodexApp.logException(ex);
            }
        }


    }

    // Submits pending achievements when Play Games is ready
    private void submitPendingAchievements(Activity activity) {
        // The achievement submit is skipped when Play Games is not ready or the fragment is no
        // longer attached to a context.
        if (SoodexApp.isPlayGamesReady() && getContext() != null) {
            SoodexApp.getAchievementMgr().submitPending(activity);
        }
    }

    //region ADS RELATED
    private boolean adRequested = false; // True, when show video was pressed.. to prevent loading when dialog may play.
    private int adState = 0; // 0 idle, 1 loading, 2 loaded, 3 showing
    private int loadAttempts = 0;

    /**
     * Timestamp of the last successful load, 0 while none; the failed-to-show report uses it for
     * the ad's age in seconds.
     */
    private long adLoadTime = 0;


    private void loadAdMobRewarded() {

        rewardedAd = null;

        AdRequest adRequest = new AdRequest.Builder().build();

        String adUnitId = getString(R.string.ADMOB_REWARDED_DC_ID); // Main ad space

        // After backfillAttemptThreshold consecutive failures the load switches to the backfill
        // unit; onRewardedLoaded resets the count.
        if (loadAttempts >= AdsMgr.backfillAttemptThreshold)
            adUnitId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID); // Backup ad space
        try {
            if (SoodexApp.isAdMobDynamic()) {
                SoodexApp.getRewardedAdId(getActivity());
            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }

        RewardedAd.load(getActivity(), adUnitId, adRequest, rewardedLoadCallback);
        SoodexApp.logDebug("ADS_REW", "Rewarded_Load");

    }

    private void loadMaxRewarded() {
        // Registers the shared MAX listener before loading so failures reach onRewardedLoadFailed.
        maxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.APPLOVIN_REWARDED_ID), getActivity());
        maxRewardedAd.setListener(maxRewardListener);
        maxRewardedAd.loadAd();


        SoodexApp.logDebug("ADS_REW", "Max Rewarded_Load");
    }


    /**
     * Does nothing for premium users, before the ads SDK is ready, or without an activity and
     * view. showProgress=true always starts a fresh load, even over one in progress; false starts
     * one only from idle, otherwise it just resets the button to its ready label and enables it.
     */
    private void loadRewardedVideo(boolean showProgress) {
        if (UserMgr.isPremium())
            return;

        if (!MainActivity.isAdsSdkReady()) {
            // Ads SDK not initialized yet, skip loading.
            SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
            return;
        }

        if (getActivity() == null || rootView == null)
            return;


        if (showProgress || adState == 0) {
            try {
                // The state moves to loading before the provider call, so a tap arriving meanwhile
                // sees adState != 2 and queues via adRequested.
                adState = 1;
                adLoadTime = 0;

                if (!AdsMgr.isMaxMediation())
                    loadAdMobRewarded();
                else
                    loadMaxRewarded();

            } catch (Exception ex) {
                SoodexApp.logException(ex);
                return;
            }


            try {
                // The button is disabled while loading so repeated taps cannot pile up load
                // requests; view lookup failures are ignored.
                TextView_Soodex tv = (rootView.findViewById(R.id.dcWheel_tvBtnWatchAd));
                tv.setText(R.string.GO_loadingVideo);
                rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(false);
            } catch (Exception ex) {
            }
        } else {
            try {
                if (rootView == null || rootView.findViewById(R.id.dcWheel_tvBtnWatchAd) == null)
                    return;
                ((TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_free);
                rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
            } catch (Exception ex) {
            }
        }

    }


    RewardedAdLoadCallback rewardedLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdLoaded(RewardedAd ad) {
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Ad failed to load.
            onRewardedLoadFailed(adError.getCode(), adError.getMessage());


        }
    };

    /**
     * Fires when the user earns the reward: idle again, the ad timer is reset, and the reward is
     * applied to views or persisted depending on rewardPending.
     */
    OnUserEarnedRewardListener earnedRewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            adState = 0;
            AdsMgr.resetAdTimer();
            // User earned the reward.

            if (rewardPending) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPref, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                showDifficultyButtons();
            }


            FirebaseMgr.logPrefixedEvent("ev_rwd_5_rewarded", null);
            rewardSource = "rwd_ads_";

        }
    };
    FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            super.onAdDismissedFullScreenContent();
            SoodexApp.logDebug("ADS", "RewardedDC_onAdDismissedFullScreenContent");
            adState = 0;
            rewardedAd = null;
            SoodexApp.getSoundMgr().setPausedForAd(getActivity(), false);

            // Once the difficulty buttons are visible the reward is already used, so no new ad is
            // loaded.
            if (rootView.findViewById(R.id.dcWheel_groupBtnsDifficulty).getVisibility() == View.VISIBLE)
                return;
            else
                loadRewardedVideo(true);

        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            super.onAdFailedToShowFullScreenContent(adError);

            rewardedAd = null;

            adState = 0;
            SoodexApp.getSoundMgr().setPausedForAd(getActivity(), false);

            // Age of the loaded ad in whole seconds, reported with the show error.
            long diff = System.currentTimeMillis() - adLoadTime; // In MS
            diff = diff / 1000; // in SEC
            loadRewardedVideo(true);

            SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:" + diff + "\nMSG:" + adError.toString()));


        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            SoodexApp.logDebug("ADS", "RewardedDC_onAdShowedFullScreenContent");
            // Marks the ad as on screen and drops the one-shot ad object; rewardPending is cleared
            // so only a state save during this showing sets it.
            adState = 3;
            rewardPending = false;
            rewardedAd = null;
            FirebaseMgr.logPrefixedEvent("ev_rwd_5_impression", null);
            cancelCallback(rewardFallback);
            // Re-arms the fallback that persists the reward if the ad is still showing after
            // rewardFallbackSeconds.
            getHandler().postDelayed(rewardFallback, AdsMgr.rewardFallbackSeconds * 1000);


        }
    };


    /**
     * Drops a loaded ad once its in-memory lifetime passes; it reloads only while the dialog is in
     * the foreground.
     */
    Runnable adExpiryRunnable = new Runnable() {
        @Override
        public void run() {
            rewardedAd = null;
            if (!paused) {
                loadRewardedVideo(true);
                SoodexApp.logDebug("ADS_REW", "Rewarded TTL limit reached, reloading");
            }

        }
    };

    Runnable rewardFallback = new Runnable() { // If the ad is still showing after the delay, mark the reward as pending
        @Override
        public void run() {
            if (adState == 3)
                SoodexApp.getSpMgr().putBoolean(pendingRewardPref, true);
        }
    };


    /**
     * Mirrors the Google callbacks for the AppLovin path: load failure shares the backoff, hide or
     * display failure returns to idle and reloads, and a reward follows the same pending rule.
     */
    MaxRewardedAdListener maxRewardListener = new MaxRewardedAdListener() {

        @Override
        public void onAdLoaded(final MaxAd maxAd) {
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            onRewardedLoadFailed(error.getCode(), error.getMessage());
        }

        @Override
        public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) {
            // A display failure returns to idle, resumes sound and starts a new load.
            adState = 0;
            SoodexApp.getSoundMgr().setPausedForAd(getActivity(), false);
            loadRewardedVideo(true);
        }

        @Override
        public void onAdDisplayed(final MaxAd maxAd) {}

        @Override
        public void onAdClicked(final MaxAd maxAd) {}

        @Override
        public void onAdHidden(final MaxAd maxAd) {
            adState = 0;
            SoodexApp.getSoundMgr().setPausedForAd(getActivity(), false);
            // Skips the reload once the difficulty buttons show, since the reward has been
            // granted; also guarded against a destroyed view.
            if (rootView != null && rootView.findViewById(R.id.dcWheel_groupBtnsDifficulty).getVisibility() != View.VISIBLE)
                loadRewardedVideo(true);
        }

        @Override
        public void onUserRewarded(final MaxAd maxAd, final MaxReward maxReward) {

                // Unlike the Google path, this one logs no analytics event and leaves rewardSource
                // as it was.
                adState = 0;
                AdsMgr.resetAdTimer();

            if (rewardPending) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardPref, true);
                SoodexApp.logDebug("ADS_REW", "onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            } else {
                showDifficultyButtons();
            }
        }
    };


    /**
     * Each failure increments loadAttempts, clears both ad references and marks rewarded as not
     * loaded, then schedules a retry while in the foreground or offers a manual retry label while
     * paused; nothing is scheduled once the fragment is detached or being removed.
     */
    private void onRewardedLoadFailed(int errorCode, String errorMsg) {
        loadAttempts++;

        rewardedAd = null;
        maxRewardedAd = null;
        adState = 0;
        AdsMgr.setRewardedLoaded(false);

        try {
            if (!this.isDetached() && !this.isRemoving()) {

                if (!paused) {
                    // Backoff is 2^min(6, attempts) seconds: attempt 1 waits 2 s, attempt 3 waits
                    // 8 s, and attempt 6 or later is capped at 64 s.
                    long delayMilli = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, loadAttempts)));
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRewardedVideo(true);
                        }
                    }, delayMilli);
                } else {
                    if (rootView != null) {
                        TextView_Soodex tv = ((TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd));
                        tv.setText(R.string.errmsg_rewarded_noAds_retry);
                        rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
                    }
                }
            }
        } catch (Exception ex) {
        }


        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdFailedToLoad Attempt #" + String.valueOf(loadAttempts)
                + " Msg: " + errorMsg);



    }

    /**
     * Resets the backoff count, stamps the load time, moves to state 2 and re-enables the button.
     * A waiting tap is served at once while the dialog is in front; otherwise the ad expiry is
     * armed for the remote in-memory time.
     */
    private void onRewardedLoaded() {
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdLoaded!!");
        loadAttempts = 0;
        adLoadTime = System.currentTimeMillis();
        adState = 2;
        // Removes any earlier expiry so only one timer runs per loaded ad.
        cancelCallback(adExpiryRunnable);
        AdsMgr.setRewardedLoaded(true);

        try {
            if (rootView != null && rootView.findViewById(R.id.dcWheel_tvBtnWatchAd) != null) {
                ((TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_free);
                rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
            }
        } catch (Exception ex) {
        }
        try {
            if (adRequested && !paused) {
                adRequested = false;
                SoodexApp.getSoundMgr().setPausedForAd(getActivity(), true);
                showRewardedAd();
                // Returns early so no expiry timer runs for an ad already being shown.
                return;
            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
        getHandler().postDelayed(adExpiryRunnable, FirebaseMgr.getRewardedAdTimeInMemory() * 1000L);
    }

    /**
     * Shows whichever provider's ad is ready, preferring the Google object when both exist. If
     * state is already 3 it resets to idle, queues the request and reloads; with no ad it queues
     * the request and reloads.
     */
    private void showRewardedAd() {
        try {
            if (rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady())) {
                if (adState != 3) { // safety check

                    adState = 3;
                    SoodexApp.getSoundMgr().setPausedForAd(getActivity(), true);
                    if (rewardedAd != null) {
                        rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                        rewardedAd.show(getActivity(), earnedRewardListener);
                    } else {
                        maxRewardedAd.showAd();
                    }

                } else {
                    adState = 0;
                    adRequested = true;

                    loadRewardedVideo(false);

                }
            } else {
                // A load already in progress is left running; the request is remembered in
                // adRequested and served from onRewardedLoaded.
                if (adState != 1)
                    adState = 0;
                adRequested = true; // Retry
                loadRewardedVideo(false);

            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }
    //endregion


    private void setupWheel(View root) {

        // Tiers above maxTier still get a slot but show the disabled icon and greyed colour.
        int maxTier = getMaxDifficulty();

        if (maxTier < 5)
            root.findViewById(R.id.dcWheel_tvDifficultyLocked).setVisibility(View.VISIBLE);


        // Prepare wheel items
        final LuckyItem easy = new LuckyItem();
        easy.a = getString(R.string.GM_easy);
        easy.c = R.drawable.ic_lkw_easy;
        easy.d = false;
        easy.e = getItemColor(true);
        easy.f = String.valueOf(1);

        wheelItems.add(easy);

        final LuckyItem normal = new LuckyItem();
        normal.a = getString(R.string.GM_normal);
        if (maxTier >= 2)
            normal.c = R.drawable.ic_lkw_normal;
        else
            normal.c = R.drawable.ic_lkw_disabled;

        normal.d = false;
        normal.e = getItemColor(maxTier >= 2);
        normal.f = String.valueOf(2);
        wheelItems.add(normal);

        final LuckyItem hard = new LuckyItem();
        hard.a = getString(R.string.GM_hard);
        if (maxTier >= 3)
            hard.c = R.drawable.ic_lkw_hard;
        else
            hard.c = R.drawable.ic_lkw_disabled;

        hard.d = false;
        hard.e = getItemColor(maxTier >= 3);
        hard.f = String.valueOf(3);
        wheelItems.add(hard);

        final LuckyItem veryhard = new LuckyItem();
        veryhard.a = getString(R.string.GM_veryHard);
        if (maxTier >= 4)
            veryhard.c = R.drawable.ic_lkw_very_hard;
        else
            veryhard.c = R.drawable.ic_lkw_disabled;

        veryhard.d = false;
        veryhard.e = getItemColor(maxTier >= 4);
        veryhard.f = String.valueOf(4);
        wheelItems.add(veryhard);

        final LuckyItem master = new LuckyItem();
        master.a = getString(R.string.GM_master);
        // The master icon also depends on whether the user's current level is at most 1000.
        if (maxTier >= 5)
            if (UserMgr.getCurrentLevel() <= 1000)
                master.c = R.drawable.ic_lkw_master;
            else
                master.c = R.drawable.ic_lkw_master1k;
        else
            master.c = R.drawable.ic_lkw_disabled;

        master.d = false;
        master.e = getItemColor(maxTier >= 5);
        master.f = String.valueOf(5);
        wheelItems.add(master);

        wheel.setData(wheelItems);
        // The spin result is fixed before any touch; pickWheelIndex supplies the index the wheel
        // is set to.
        wheel.setRound(3);

        //region PICK NUMBER

        // Pick the result in advance from the tier's chances
        selectedIndex = pickWheelIndex();
        wheel.setPredeterminedNumber(selectedIndex);


        wheel.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRound_Listener() {
            // When the view still exists, it shows the close button, saves level, the difficulty
            // parsed from the item's f string, and the index, then shows play options; errors are
            // reported under this dialog's tag.
            @Override
            public void a(int index) {

                try {
                    SoodexApp.logDebug("css.g_EWD", "LuckyRoundItemSelected  (index:" + index + ")");
                    if (getView() != null) {
                        getView().findViewById(R.id.dcWheel_btnClose).setVisibility(View.VISIBLE);

                        SoodexApp.getEventMgr().saveState(level, Integer.parseInt((((LuckyItem) wheelItems.get(index)).f)), index);

                        showPlayOptions();
                    }
                } catch (Exception ex) {
                    SoodexApp.reportException(ex, "css.g_EWD");
                }
            }


            // Locks the wheel, plays the spin sound and hides the close button; the close button
            // reappears in the other callback.
            @Override
            public void b(int index) {
                wheel.setTouchEnabled(false);
                SoodexApp.getSoundMgr().playSpinSound();
                getView().findViewById(R.id.dcWheel_btnClose).setVisibility(View.INVISIBLE);

            }
        });


        // Resume logic: a saved state for another level or out of range is reset; -2 restores the
        // difficulty buttons; 0..4 restores the wheel position and play options; other values
        // leave the fresh wheel.
        final int[] s = SoodexApp.getEventMgr().loadSavedState();
        if (s[EventMgr.UnlockedLevelDifficulty.LEVEL.ordinal()] < 1 || s[EventMgr.UnlockedLevelDifficulty.LEVEL.ordinal()] > SoodexApp.getEventMgr().getMedalUnit() || s[EventMgr.UnlockedLevelDifficulty.LEVEL.ordinal()] != level)
            EventMgr.resetSavedState();
        else {
            // In this case the level exists in the state saver and must check what action must occur.

            if (s[EventMgr.UnlockedLevelDifficulty.WHEEL_INDEX.ordinal()] == -2) {// User jumped during showDifficultyButtons. So he hasn't choosen what to play

                showDifficultyButtons();

            } else if (s[EventMgr.UnlockedLevelDifficulty.WHEEL_INDEX.ordinal()] >= 0 && s[EventMgr.UnlockedLevelDifficulty.WHEEL_INDEX.ordinal()] <= 4) {
                // In this case, the user already spinned the wheel and he was during the showPlayOptions(), so we just jump there and see what is given
                wheel.setInitialIndex(s[EventMgr.UnlockedLevelDifficulty.WHEEL_INDEX.ordinal()]);
                showPlayOptions();
            }

        }

        //endregion

        root.findViewById(R.id.sdxDialog_rootView).setOnClickListener(null); // So if the root icon is clicked, fragment dismiss will not occur!


    }


    private void setupButtons() {

        // The spin button disables itself and saves the predetermined result before calling the
        // wheel, so a reopen mid-spin resumes at play options.
        rootView.findViewById(R.id.dcWheel_ivBtnSpin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.setEnabled(false);
                SoodexApp.getSoundMgr().playClickSound();
                SoodexApp.getEventMgr().saveState(level, Integer.parseInt((((LuckyItem) wheelItems.get(selectedIndex)).f)), selectedIndex);

                wheel.e(selectedIndex);
            }
        });

        if (!UserMgr.isPremium()) {
            rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SoodexApp.getSoundMgr().playClickSound();
                    AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.EVENT);
                    // With no loaded ad (adState other than 2), the tap is remembered and a load
                    // starts. onRewardedLoaded then shows the ad once it is ready.
                    if (adState != 2) {
                        adRequested = true;
                        FirebaseMgr.logPrefixedEvent("ev_rwd_5_optin_noad", null);
                        loadRewardedVideo(true);
                    } else {
                        showRewardedAd();
                        FirebaseMgr.logPrefixedEvent("ev_rwd_5_optin", null);
                    }
                }
            });
        }





        TextView_Soodex textPrice = (TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnBuyPrice);
        // The price shown and the amount spent below both come from CoinMgr.getCoinReward().
        textPrice.setText(String.valueOf(CoinMgr.getCoinReward()));

        rootView.findViewById(R.id.dcWheel_ivBtnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // Users who are neither premium nor subscribed get an upsell dialog and no unlock;
                // otherwise coins are spent and, if enough, the difficulty buttons unlock.
                // rewardSource is set even when the spend fails.
                if (!UserMgr.isPremium() && !UserMgr.isSubscribed()) {
                    // UNLOCK FULL VERSION

                    YesNoDialog premiumDialog = new YesNoDialog();
                    Bundle args = new Bundle();
                    args.putInt("dialogType", 5);
                    args.putString("dialogTitle", getString(R.string.PRO_featureNotAvailableTitle));
                    args.putString("dialogText", getString(R.string.PRO_featureNotAvailableDescription));
                    args.putInt("dialogBtns", 1);

                    premiumDialog.setArguments(args);

                    if (getActivity() != null)
                        ((MainActivity) getActivity()).showDialogFragment(premiumDialog, "css.g_YND", false);
                } else {
                    //Prem Case

                    if (UserMgr.spendCoins(CoinMgr.getCoinReward())) {
                        submitPendingAchievements(getActivity());
                        showDifficultyButtons();
                    } else {
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.WARNING, getString(R.string.errmsg_notEnoughCoins));
                    }
                    rewardSource = "rwd_coin_";
                }
            }
        });

        if (!UserMgr.isSubscribed() && !UserMgr.isPremium())
            rootView.findViewById(R.id.dcWheel_ivBtnBuy).setBackgroundResource(R.drawable.btn_common_inv);

        rootView.findViewById(R.id.dcWheel_btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SoodexApp.getSoundMgr().playClickSound();

                final int[] s = SoodexApp.getEventMgr().loadSavedState();

                // Only starts when the saved state belongs to this level and holds difficulty
                // 1..5; otherwise it shows an error, dismisses and logs the values.
                if (s[EventMgr.UnlockedLevelDifficulty.LEVEL.ordinal()] != level || s[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] < 1 || s[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()] > 5) {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.unknown_error));
                    dismiss();
                    SoodexApp.logException(new InvalidParameterException("EV Wrong parameter : " + String.valueOf(s[0] + " Diff: " + String.valueOf(s[1]))));
                    return;
                }

                startGame(s[EventMgr.UnlockedLevelDifficulty.DIFFICULTY.ordinal()]);


            }
        });

        rootView.findViewById(R.id.dcWheel_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });

        // All five difficulty buttons share one listener, which reads the difficulty from each
        // button's tag.
        rootView.findViewById(R.id.dcWheel_ivBtnEasy).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnNormal).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnHard).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnVeryHard).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnMaster).setOnClickListener(difficultyClickListener);


    }


    /**
     * Swaps the spin group for the unlock choices; the watch-ad group stays hidden for premium
     * users, while buy and play are shown to everyone.
     */
    private void showPlayOptions() {
        try {
            // Locked so the wheel cannot be spun again once a result has been recorded.
            wheel.setTouchEnabled(false);

            rootView.findViewById(R.id.dcWheel_groupBtnSpin).setVisibility(View.GONE);
            rootView.findViewById(R.id.dcWheel_tvChooseTitle).setVisibility(View.VISIBLE);
            if (!UserMgr.isPremium()) {
                rootView.findViewById(R.id.dcWheel_groupBtnWatchAd).setVisibility(View.VISIBLE);
                FirebaseMgr.logPrefixedEvent("ev_rwd_5_visible", null);
            }
            rootView.findViewById(R.id.dcWheel_groupBtnBuy).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dcWheel_groupBtnPlay).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }


    }
}
