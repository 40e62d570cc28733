/*
 * Runs the daily-challenge wheel dialog: the player spins for a difficulty, then either plays it
 * or unlocks a free choice of difficulty by watching a rewarded ad or spending coins. Progress for
 * the chosen day lives in the challenge manager as a day, difficulty and stage triple, where the
 * stage is a wheel slot index or -2 for the picker, so reopening the dialog resumes at the same
 * step. The spin result is rolled in advance from per-difficulty odds, and the wheel is given that
 * slot as its stopping point. Rewarded ads go through either AdMob or AppLovin MAX and are tracked
 * by the shared adState field, with load retries, in-memory expiry and a persisted pending-reward
 * flag that onResume turns into the difficulty picker. Picking a difficulty generates the level,
 * launches GameActivity, possibly behind an interstitial, and dismisses the dialog.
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
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.DailyChallengeLevelGenerator;
import com.valtetor.sudoku.utils.notification.NotiMgr;
import com.valtetor.sudoku2.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import rubikstudio.library.LuckyWheelView;
import rubikstudio.library.model.LuckyItem;

public class DailyChallengeWheelDialog extends SDX_DialogFragment {
    private LuckyWheelView luckyWheel;
    /**
     * Wheel slots in order from easy to master. A slot's position in this list is the index saved
     * as the stage and passed to the wheel, and its current size also selects the color in
     * getWheelColor.
     */
    private List<LuckyItem> luckyItems =new ArrayList<>();
    private int day;
    private View rootView;
    private DailyChallengeMgr challengeMgr;
    private DailyChallengeLevelGenerator levelGenerator;
    /**
     * Set only when the custom year-month in the arguments falls inside the accepted range in
     * onCreate. When set, onSaveInstanceState also writes the three custom fields below; otherwise
     * they restore as 0.
     */
    boolean usingCustomDate=false;
    int customYearMonth=0;
    int customYear=0;
    int customMonth=0;
    /**
     * Preference key that holds the time in milliseconds of the last daily notification refresh,
     * which notifyDailyIfNeeded reads and writes.
     */
    String sp_DC_eventName="css.g_DCWD_001";
    /**
     * Prefix for the analytics event logged when a difficulty is picked. It is set by whichever
     * unlock path ran: ad reward, the reward-flag workaround in onResume, or coins.
     */
    private String eventPrefix;
    /**
     * Accumulates restore traces and is logged as the exception message when startGame gets a day
     * outside 1..31.
     */
    private String debugLog ="";
    /**
     * Starts true and only becomes false in onResume. Ad callbacks check it before showing an ad
     * or scheduling retries and reloads.
     */
    private boolean paused =true;
    /**
     * Number of turns passed to the wheel through setRound.
     */
    private int round = 3;
    /**
     * Preference key for a persisted flag saying a rewarded ad was earned but the picker was not
     * shown yet. onResume reads it, and showDifficultyPicker removes it.
     */
    private String pendingRewardKey="SP_DCW_PenRew";

    private int rewardedTtlSeconds = 20;
    /**
     * Wheel slot 0..4 rolled once in setupWheel. The spin button saves it as the stage and passes
     * it to the wheel, so the spin result is fixed before the wheel turns.
     */
    private int predeterminedIndex;

    /**
     * Set when state is saved while an ad is on screen (adState 3) and cleared when an AdMob ad
     * starts showing. While it is true, both reward callbacks store the pending flag instead of
     * switching the view.
     */
    private boolean rewardPendingDuringAd=false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the same day and custom date values as onCreate. Missing custom keys default to
        // 0, which sends onCreate to the shared current-month manager.
        if (savedInstanceState != null) {
            day = savedInstanceState.getInt("day");
            customYearMonth = savedInstanceState.getInt("customYearMonth",0);
            customYear = savedInstanceState.getInt("customYear",0);
            customMonth = savedInstanceState.getInt("customMonth",0);
            debugLog +="\nonActivityCreated saveInstance not null: "+String.valueOf(day);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        rewardedTtlSeconds= FirebaseMgr.getRewardedAdPrizeThreshold();
        if (savedInstanceState == null) {
            // On a fresh start the day and optional custom date come only from the fragment
            // arguments, so the dialog must be created with arguments that include "day".
            day = getArguments().getInt("day");
            customYearMonth = getArguments().getInt("customYearMonth",0); //202008 (Aug 2020)
            customYear = getArguments().getInt("customYear",0);
            customMonth = getArguments().getInt("customMonth",0);
            debugLog +="\nOnCreate saveInstance null: "+String.valueOf(day);
        }else{
            day = savedInstanceState.getInt("day");
            customYearMonth = savedInstanceState.getInt("customYearMonth",0);
            customYear = savedInstanceState.getInt("customYear",0);
            customMonth = savedInstanceState.getInt("customMonth",0);
            // Restores whether the user had asked for an ad, so onResume can start loading again
            // after recreation.
            adRequested=savedInstanceState.getBoolean("rwdPend", false);
            debugLog +="\nOnCreate saveInstance not null: "+String.valueOf(day);
        }
        // Both sides are yyyyMM integers. A custom month is used only from the lower bound up to,
        // but not including, the current month of the shared manager; anything else falls through
        // and resets to the shared manager.
        if(customYearMonth>= 202008 && customYearMonth< Integer.valueOf(SoodexApp.getDailyChallengeMgr().getYearMonth())) {
            this.usingCustomDate = true;
            try {
                // Builds a separate manager for the past month so progress for that month is read
                // and saved there instead of in the shared one.
                challengeMgr = new DailyChallengeMgr(getActivity(), customYear, customMonth);
            } catch(IllegalArgumentException e){
                SoodexApp.logException(e);
                //Settings to Aug of 2020, the first month.
                challengeMgr = new DailyChallengeMgr(getActivity(), 2020,8);
            } catch(Exception e){
                SoodexApp.logException(e);
            }
        }else{
            // Clears any out-of-range custom values, so onSaveInstanceState will not persist them.
            usingCustomDate=false;
            customYearMonth=0;
            customYear=0;
            customMonth=0;
            challengeMgr=SoodexApp.getDailyChallengeMgr();
        }
        // The level generator is keyed by the manager's year and month, so it builds levels for
        // the custom month when one is in use.
        levelGenerator= new DailyChallengeLevelGenerator(challengeMgr.getYear(),challengeMgr.getMonth());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Repeats the restore from onCreate so the views below are set up with the saved day and
        // ad request.
        if (savedInstanceState != null) {
            day = savedInstanceState.getInt("day");
            customYearMonth = savedInstanceState.getInt("customYearMonth",0);
            customYear = savedInstanceState.getInt("customYear",0);
            customMonth = savedInstanceState.getInt("customMonth",0);
            adRequested=savedInstanceState.getBoolean("rwdPend", false);
            debugLog +="\nOnCreate saveInstance not null: "+String.valueOf(day);
        }
        rootView = inflater.inflate(R.layout.dialog_dc_wheel, container, false);
        luckyWheel=rootView.findViewById(R.id.dcWheel_luckyWheel);

        // Listeners are attached before setupWheel, which may switch straight to the picker or
        // result buttons for a day already in progress.
        setupClickListeners();

        setupWheel(rootView);

        // Starts loading a rewarded ad as soon as the view exists, when rewarded ads are enabled
        // for this location, so one may be ready by the time the result buttons show.
        if(AdsMgr.isRewardedEnabled(AdsMgr.RewardedLocation.DAILY_CHALLENGE)) {
            updateWatchAdButton(true);
        }

        return rootView;
    }
    @Override
    public void onPause() {
        super.onPause();
        paused =true;
    }
    @Override
    public void onResume() {
        super.onResume();
        paused =false;
        // Passing false starts a load only when no ad is loading or loaded (adState 0). This
        // handles a request restored from saved state.
        if (adRequested)updateWatchAdButton(false);
        // A reward stored while the ad covered the screen or after state was saved is applied
        // here. showDifficultyPicker also removes the flag, so it is used once.
        boolean isThereAReward=SoodexApp.getSpMgr().getBoolean(pendingRewardKey, false);
        if(isThereAReward) {
            showDifficultyPicker();
            eventPrefix="dc_rwd_ads_wa_";
            FirebaseMgr.logPrefixedEvent("rwd_by_workaround_dcw",null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The day is always saved. The custom date is saved only when it is active, so a restored
        // fragment keeps using the same month.
        savedInstanceState.putInt("day", day);
        if(usingCustomDate) savedInstanceState.putInt("customYearMonth", this.customYearMonth);
        if(usingCustomDate) savedInstanceState.putInt("customYear", this.customYear);
        if(usingCustomDate) savedInstanceState.putInt("customMonth", this.customMonth);
        savedInstanceState.putBoolean("rwdPend", adRequested);
        super.onSaveInstanceState(savedInstanceState);
        // Checked after the state is written. If an ad is showing now, the reward callbacks will
        // store the pending flag instead of changing the view.
        if (adState == 3) {
            rewardPendingDuringAd=true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }//end OnStop

    //******* DifficultyButtons
    View.OnClickListener difficultyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClickSound();
            // Each difficulty button carries its level 1..5 as its view tag. A tag that is not a
            // number throws a NumberFormatException out of onClick.
            final int difficulty = Integer.valueOf(v.getTag().toString());
            try {
                // The event name joins the prefix, the user's difficulty tier, the stored spun
                // difficulty and the picked difficulty, for example prefix + "2_3_5". A failure
                // here is only logged, so the pick still goes ahead.
                FirebaseMgr.logPrefixedEvent(eventPrefix + String.valueOf(UserMgr.getDifficultyTier()) + "_" + String.valueOf(challengeMgr.getStoredPositions()[1]) + "_" + v.getTag().toString(), null);
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
            // Saves the picked difficulty with stage -2 before launching, so the stored triple
            // already holds the difficulty the game was started with.
            if (difficulty >= 1 && difficulty <= 5) {
                // -2 marks the difficulty picker stage
                challengeMgr.saveProgress(day, difficulty, -2);

                startGame(difficulty);

                notifyDailyIfNeeded();
            } else {
                SoodexApp.logException(new InvalidParameterException("Difficulty: " + String.valueOf(difficulty)));
            }
            // Runs for every tap, including a tag outside 1..5 that only logged an exception.
            AdsMgr.trackDifficulty(difficulty);
        }
    };

    /**
     * Generates and stores the level for the day and difficulty, then opens GameActivity with that
     * day's key. Any exception is logged and closes the dialog. The host activity must be a
     * MainActivity for the interstitial and toast paths.
     */
    private void startGame(int difficulty) {
        try {
            // Day must be 1..31. Otherwise the restore trace in debugLog is logged and a database
            // error toast is shown.
            if (this.day >= 1 && this.day <= 31) {
                if (levelGenerator.saveDailyLevel(difficulty, this.day, "NULL")) {
                    Intent GIntent = new Intent(getActivity(), GameActivity.class);
                    // GameActivity loads the sudoku stored under this day key by saveDailyLevel.
                    GIntent.putExtra("sudoku_id", challengeMgr.getDayKey(this.day));
                    GIntent.putExtra("isDC", true);
                    GIntent.putExtra("doNotPause", true);
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing GameActivity to the front and
                    // clears the activities above it instead of stacking a second one.
                    GIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // When an interstitial is due, MainActivity gets the intent so it can start
                    // the game itself after the ad.
                    if (AdsMgr.shouldShowInterstitial()) {
                        ((MainActivity) getActivity()).showInterstitialAd(GIntent);
                    } else {
                        startActivity(GIntent);
                    }
                    // The sp26 flag is set only after a level was saved and the launch was handed
                    // off.
                    SoodexApp.getSpMgr().putBoolean("sp26", true);
                    this.dismiss();
                } else {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
                }
            } else {
                SoodexApp.logException(new InvalidParameterException(debugLog));
                ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_Database));
            }

        } catch (Exception e) {
            SoodexApp.logException(e);
            this.dismiss();
        }
    }

    //Runs at most once per day of month
    private void notifyDailyIfNeeded() {
        // A stored time of 0 means no refresh yet. Otherwise only the day of month is compared, so
        // the refresh runs at most once per day number and then records the current time.
        long spScheduledTime = SoodexApp.getSpMgr().getLong(sp_DC_eventName, 0L);
        Calendar calendarScheduledTime = Calendar.getInstance();
        calendarScheduledTime.setTimeInMillis(spScheduledTime);
        Calendar calendarNow = Calendar.getInstance();
        int dayOfMonth = calendarNow.get(Calendar.DAY_OF_MONTH);
        if (spScheduledTime==0 || calendarScheduledTime.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
            NotiMgr.refreshNotification(getActivity(), NotiMgr.type.DAILY, false);
            SoodexApp.getSpMgr().putLong(sp_DC_eventName, calendarNow.getTimeInMillis());
        }
    }


    /**
     * Returns the highest difficulty with a positive score, or 1 if none has one. Master counts
     * only at the maximum tier. For example, scores of 0 at levels 5 and 4 and a positive score at
     * 3 give 3. Scores at lower levels are not checked once a higher one matches.
     */
    private int getUnlockedDifficulty() {
        int unlockedDiff=1;
        if(UserMgr.isMaxTier() && UserMgr.getDifficultyScore(5)>0){
            unlockedDiff=5;
        }else if(UserMgr.getDifficultyScore(4)>0){
            unlockedDiff=4;
        }else if(UserMgr.getDifficultyScore(3)>0){
            unlockedDiff=3;
        }else if(UserMgr.getDifficultyScore(2)>0){
            unlockedDiff=2;
        }
        return unlockedDiff;
    }

    private Handler handler;
    /**
     * Created lazily on the first postDelayed call, so it binds to the looper of the thread that
     * first needs it.
     */
    private Handler getHandler() {
        if(handler==null){
            handler = new Handler();
        }
        return handler;
    }
    /**
     * Does nothing before the handler exists, since no task can have been posted yet.
     */
    private void cancelCallback(Runnable task) {
        if(handler!=null) {
            handler.removeCallbacks(task);
        }
    }



    /**
     * Rolls the slot the wheel will stop on. The odds array holds cumulative thresholds for slots
     * 0..3, and anything above the last threshold lands on master.
     */
    private int rollPredeterminedIndex(){
        int randomIndexValue=0;
        try {
            int unlockedDificulty=getUnlockedDifficulty();
            final Random rnd = new Random(System.currentTimeMillis());
            // The odds depend on the unlocked level, so locked difficulties can have their own
            // weights. For example, with thresholds 40, 70, 90 and 97, a roll of 75 gives slot 2
            // and a roll of 98 gives slot 4.
            int[] oddsPerDifficulty=AdsMgr.getWheelOdds(unlockedDificulty);
            // nextInt(99) yields 0..98, so the roll is 1..99.
            int tempIndex=rnd.nextInt(99)+1;
            if(tempIndex<=oddsPerDifficulty[0]){
                randomIndexValue=0; //easy
            }else if (tempIndex<=oddsPerDifficulty[1]){
                randomIndexValue=1; //Normal
            }else if (tempIndex<=oddsPerDifficulty[2]){
                randomIndexValue=2; //Hard
            }else if (tempIndex<=oddsPerDifficulty[3]){
                randomIndexValue=3; //Very hard
            }else { randomIndexValue=4; /* master */
            }
        } catch (Exception e) {
            // Any failure, such as an odds array shorter than four, leaves the result at slot 0
            // (easy).
            SoodexApp.logException(e);
        }
        return randomIndexValue;
    }

    /**
     * Chooses the color for the slot about to be added, using the current list size as the slot
     * index. It must therefore run before that item is added. Easy always gets its color; the
     * other slots get grey shades when locked.
     */
    private int getWheelColor(boolean isUnlocked) {
        switch (luckyItems.size()) {
            case 0:
                return 0xFFB896DE; //easy
            case 1:
                return (isUnlocked ? 0xFFA372C9 : 0xFFB5B5B5); //normal
            case 2:
                return (isUnlocked ? 0xFF9154BC : 0xFFA7A7A7); //hard
            case 3:
                return (isUnlocked ? 0xFF7C4A9F : 0xFF929292); //veryHard
            case 4:
                return (isUnlocked ? 0xFF6E25A2 : 0xFF777777); //master
            default:
                return Color.BLACK;
        }
    }

    /**
     * Switches the dialog to the five difficulty buttons and hides the wheel and all other button
     * groups. It is reached from reward callbacks, the coin purchase, onResume and restored
     * progress.
     */
    private void showDifficultyPicker(){
        //Make sure its not there anymore
        SoodexApp.getSpMgr().remove(pendingRewardKey);
        int[] storedPositions=challengeMgr.getStoredPositions();
        // Keeps the stored day and difficulty but sets the stage to -2, so reopening the dialog
        // returns straight to the picker through setupWheel.
        challengeMgr.saveProgress(storedPositions[0], storedPositions[1], -2);
        //Difficulty picker
        if(rootView!=null) {
            try {
                rootView.findViewById(R.id.dcWheel_groupBtnSpin).setVisibility(View.GONE);
                rootView.findViewById(R.id.dcWheel_tvDifficultyLocked).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_luckyWheel).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_tvChooseTitle).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnWatchAd).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnBuy).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnPlay).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.dcWheel_groupBtnsDifficulty).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                SoodexApp.logException(e);
            }
        }
    }

    private int adState=0;
    //0:NoAd, 1:Loading, 2:Loaded but not on screen, 3:Displayed.

    //Admob
    private RewardedAd rewardedAd;
    //Max
    private MaxRewardedAd maxRewardedAd;
    /**
     * True once the user tapped watch-ad before an ad was ready. A later successful load then
     * shows the ad at once, as long as the fragment is not paused.
     */
    private boolean adRequested=false;

    /**
     * Load time in milliseconds, used only to report how old an ad was when it failed to show.
     * Reset to 0 when a new load starts.
     */
    private long adLoadedTime=0;
    /**
     * Consecutive failed loads. It selects the backfill ad unit once it reaches the threshold and
     * sets the retry back-off, and it resets to 0 on a successful load.
     */
    private int adLoadAttempts =0;

    /**
     * AdMob load callback. Failures go to onRewardedLoadFailed, the same handler the MAX listener
     * uses.
     */
    RewardedAdLoadCallback rewardedLoadCallback=new RewardedAdLoadCallback(){
        @Override
        public void onAdLoaded(RewardedAd ad) {
        }
        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            // Ad failed to load.
            onRewardedLoadFailed(adError.getCode(),adError.getMessage());
        }
    };

    private void loadRewardedAd() {
        // Drops any previous AdMob ad before requesting a new one.
        rewardedAd=null;
        AdRequest adRequest;
        String adId = getString(R.string.ADMOB_REWARDED_DC_ID);

        // After AdsMgr.backfillAttemptThreshold consecutive failures, the backfill ad unit is
        // requested instead of the daily-challenge one.
        if(adLoadAttempts >= AdsMgr.backfillAttemptThreshold){
            adId = getString(R.string.ADMOB_REWARDED_BACKFILL_ID);
        }
        adRequest = new AdRequest.Builder().build();

        try {
            // When ads are disabled, the ad unit comes from SoodexApp instead, and it overrides
            // the backfill choice above.
            if (SoodexApp.isAdsDisabled()) {
                adId = SoodexApp.getRewardedAdId(getActivity());
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
        RewardedAd.load(getActivity(), adId, adRequest, rewardedLoadCallback);
        SoodexApp.logDebug("ADS_REW", "Rewarded_Load");
    }

    /**
     * AppLovin MAX counterpart of the AdMob callbacks below. It keeps adState and the sound pause
     * in step and applies the reward the same way.
     */
    MaxRewardedAdListener maxRewardedListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(String adUnitId, final MaxError error) {
            // Rewarded ad failed to load.
            onRewardedLoadFailed(error.getCode(),error.getMessage());
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) { }

        @Override
        public void onAdClicked(final MaxAd ad) { }

        // After the ad closes, a new ad is preloaded unless the picker is already showing, because
        // then no further ad is needed.
        @Override
        public void onAdHidden(final MaxAd ad) {
            adState=0;
            SoodexApp.getSoundMgr().setPausedForAd(getActivity(),false);
            if(rootView != null && rootView.findViewById(R.id.dcWheel_groupBtnsDifficulty).getVisibility()!=View.VISIBLE)
                updateWatchAdButton(true);
        }

        // A display failure returns to adState 0 and resumes sound, but does not reload; the next
        // watch-ad tap starts a new load.
        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            // Rewarded ad failed to display.
            adState=0;
            SoodexApp.getSoundMgr().setPausedForAd(getActivity(),false);
        }

        // Resets the shared ad timer and unlocks the picker. If state was saved while the ad was
        // up, the flag is stored instead and onResume applies it.
        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            // Rewarded ad was displayed and user should receive the reward
            adState=0;
            AdsMgr.resetAdTimer();

            if(rewardPendingDuringAd) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
                SoodexApp.logDebug("ADS_REW","onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            }else {
                showDifficultyPicker();
            }
        }
    };//end MaxRewardedAdListener

    /**
     * Marks a loaded ad as ready (adState 2), enables the button and, if the user already asked,
     * shows the ad immediately.
     */
    private void onRewardedLoaded(){

        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdLoaded!!");
        adLoadAttempts =0;
        adLoadedTime=System.currentTimeMillis();
        adState=2;
        // A newly loaded ad replaces the old one, so any pending expiry for the old ad is
        // cancelled.
        cancelCallback(rewardedTtlTask);
        AdsMgr.setRewardedLoaded(true);
        try {
            if( rootView!=null && rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)!=null){
                ((TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_free);
                rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
            }
        } catch(Exception e){ }

        try {
            // Shows the ad at once only if the user asked for one and the fragment is resumed, and
            // skips the expiry timer in that case.
            if( adRequested && !paused ){
                adRequested=false;
                SoodexApp.getSoundMgr().setPausedForAd(getActivity(),true);
                showRewardedAd();
                return;
            }
        }catch(Exception e){
            SoodexApp.logException(e);
        }
        // Otherwise the ad is kept in memory only for the remotely configured number of seconds,
        // after which rewardedTtlTask reloads it.
        getHandler().postDelayed(rewardedTtlTask, FirebaseMgr.getRewardedAdTimeInMemory() * 1000L);
    }
    /**
     * Clears both ad objects, counts the failure and schedules a retry with exponential back-off
     * while the fragment is still attached.
     */
    private void onRewardedLoadFailed(int errorCode, String msg){
        adLoadAttempts++;
        rewardedAd=null;
        maxRewardedAd=null;
        adState=0;
        AdsMgr.setRewardedLoaded(false);
        try {
            // No retry or label change happens once the fragment is detached or being removed.
            if( !isDetached() && !isRemoving() ) {
                if (!paused) {
                    // The exponent is capped at 6. Attempt 1 waits 2 s, attempt 3 waits 8 s, and
                    // attempt 6 or later waits 64 s.
                    int delaySeconds = Math.min(6, adLoadAttempts);
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, delaySeconds));
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateWatchAdButton(true);
                        }
                    }, delayMillis);
                } else {
                    // While paused, no timer is set. Instead the button shows a retry message and
                    // stays enabled, so a tap starts a new load.
                    if (rootView != null) {
                        ((TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.errmsg_rewarded_noAds_retry);
                        rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
                    }
                }
            }
        } catch (Exception e) {
        }
        SoodexApp.logDebug("ADS_REW", "Rewarded_onAdFailedToLoad Attempt #" + String.valueOf(adLoadAttempts) + "\nMsg: " + msg);
    }

    private void loadMaxRewardedAd() {
        String adUnitIdRewarded = getString(R.string.APPLOVIN_REWARDED_ID);
        // The MAX ad object is fetched for this ad unit and activity, and this fragment's listener
        // is attached before loading.
        maxRewardedAd = MaxRewardedAd.getInstance( adUnitIdRewarded, getActivity() );
        maxRewardedAd.setListener( maxRewardedListener );
        maxRewardedAd.loadAd();
        SoodexApp.logDebug( "ADS_REW", "Max Rewarded_Load");
    }

    Runnable impressionTimeoutTask = new Runnable(){ @Override public void run() { impressionTimedOut(); } };
    /**
     * Posted when an AdMob ad starts showing. If the ad is still on screen after the fallback
     * time, the reward is stored as pending so onResume can unlock the picker.
     */
    private void impressionTimedOut(){
        if(adState==3){
            SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
        }
    }

    Runnable rewardedTtlTask = new Runnable(){ @Override public void run() { ttlRewardedLimitReached(); } };

    /**
     * Runs when a loaded ad has stayed unused past its in-memory time. It drops the AdMob ad and
     * reloads only if the fragment is visible.
     */
    private void ttlRewardedLimitReached() {
        rewardedAd = null;
        if (!paused) {
            updateWatchAdButton(true);
            SoodexApp.logDebug("ADS_REW", "Rewarded TTL limit reached, reloading");
        }
    }

    /**
     * Starts an ad load when forced or when no ad exists (adState 0) and shows a loading label.
     * Otherwise it shows the ready label. Premium users, an SDK that is not ready, a missing
     * activity or a missing view all return early.
     */
    private void updateWatchAdButton(boolean forceLoading){
        if(UserMgr.isPremium()){
            return;
        }
        if(!MainActivity.isAdsSdkReady()){
            SoodexApp.logDebug("ADS_REW", "loadRewardedVideoAd: Ads provider not initialized yet..");
            return;
        }
        if(getActivity()==null) return;
        if( rootView==null) return;

        if(forceLoading || adState==0) {
            try {
                // adState is set to loading before the SDK call, so showRewardedAd and the
                // watch-ad tap do not start a second load meanwhile.
                adState=1;
                adLoadedTime=0;
                if(!AdsMgr.isMaxMediation()) {
                    loadRewardedAd();
                } else {
                    loadMaxRewardedAd();
                }
            } catch (Exception e) {
                SoodexApp.logException(e);
                // If the load could not start, the button label is left unchanged.
                return;
            }
            try {
                ((com.valtetor.library.views.TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_loadingVideo);
                rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(false);
            } catch (Exception e) { }
        } else {
            // Reached only when not forced and an ad is loading, loaded or showing, so the button
            // is re-enabled with the ready label.
            try {
                if (rootView != null && rootView.findViewById(R.id.dcWheel_tvBtnWatchAd) != null) {
                    ((TextView_Soodex) rootView.findViewById(R.id.dcWheel_tvBtnWatchAd)).setText(R.string.GO_free);
                    rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setEnabled(true);
                }
            }catch(Exception e){}
        }
    }

    /**
     * Builds the five wheel slots, rolls the stopping slot, attaches the spin callbacks and
     * restores any saved progress for this day.
     */
    private void setupWheel(View rootView) {
        int unlockedDiff=getUnlockedDifficulty();
        if(unlockedDiff < 5){
            // Tells the user that some slots are locked whenever master is not unlocked.
            rootView.findViewById(R.id.dcWheel_tvDifficultyLocked).setVisibility(View.VISIBLE);
        }
        // Easy is always unlocked. Each item stores its difficulty 1..5 as a string in f, which
        // later clicks and callbacks parse back.
        LuckyItem luckyItem = new LuckyItem();
        luckyItem.a = getString(R.string.GM_easy);
        luckyItem.c = R.drawable.ic_lkw_easy;
        luckyItem.d = false;
        luckyItem.e = getWheelColor(true);
        luckyItem.f = String.valueOf(1);
        luckyItems.add(luckyItem);

        luckyItem = new LuckyItem();
        luckyItem.a=getString(R.string.GM_normal);
        luckyItem.d=false;
        if(unlockedDiff >= 2){
            luckyItem.c = R.drawable.ic_lkw_normal;
        }else{
            luckyItem.c = R.drawable.ic_lkw_disabled;
        }
        luckyItem.e = getWheelColor(unlockedDiff >= 2);
        luckyItem.f = String.valueOf(2);
        luckyItems.add(luckyItem);

        luckyItem = new LuckyItem();
        luckyItem.a=getString(R.string.GM_hard);
        if(unlockedDiff >= 3){
            luckyItem.c = R.drawable.ic_lkw_hard;
        }else{
            luckyItem.c = R.drawable.ic_lkw_disabled;
        }
        luckyItem.d=false;
        luckyItem.e = getWheelColor(unlockedDiff >= 3);
        luckyItem.f = String.valueOf(3);
        luckyItems.add(luckyItem);

        luckyItem = new LuckyItem();
        luckyItem.a=getString(R.string.GM_veryHard);
        if(unlockedDiff >= 4){
            luckyItem.c = R.drawable.ic_lkw_very_hard;
        }else{
            luckyItem.c = R.drawable.ic_lkw_disabled;
        }
        luckyItem.d=false;
        luckyItem.e = getWheelColor(unlockedDiff >= 4);
        luckyItem.f = String.valueOf(4);
        luckyItems.add(luckyItem);

        luckyItem = new LuckyItem();
        luckyItem.a=getString(R.string.GM_master);
        if(unlockedDiff >= 5){
            // At master level, the icon depends on whether the user's current level is above 1000.
            if(UserMgr.getCurrentLevel()<=1000) {
                luckyItem.c = R.drawable.ic_lkw_master;
            }else{
                luckyItem.c = R.drawable.ic_lkw_master1k;
            }
        }else{
            luckyItem.c = R.drawable.ic_lkw_disabled;
        }
        luckyItem.d=false;
        luckyItem.e = getWheelColor(unlockedDiff >= 5);
        luckyItem.f = String.valueOf(5);
        luckyItems.add(luckyItem);

        luckyWheel.setData(luckyItems);
        luckyWheel.setRound(round);
        // Rolled once per view creation, so recreating the view re-rolls. Restored progress below
        // keeps the slot already saved.
        predeterminedIndex=rollPredeterminedIndex();
        luckyWheel.setPredeterminedNumber(predeterminedIndex);

        luckyWheel.setLuckyRoundItemSelectedListener(new LuckyWheelView.LuckyRound_Listener() {
            @Override
            public void a(final int index) {
                try {
                    SoodexApp.logDebug("css.g_DCWD", "LuckyRoundItemSelected  (index:" + index + ")");
                    if (getView() != null) {
                        getView().findViewById(R.id.dcWheel_btnClose).setVisibility(View.VISIBLE);
                        // Saves the day, the difficulty parsed from the slot and the slot index,
                        // then shows the play, ad and coin options. Exceptions are reported under
                        // the dialog's tag.
                        challengeMgr.saveProgress(day, Integer.valueOf(luckyItems.get(index).f), index);

                        showResultButtons();
                    }
                }catch (Exception e) {
                    SoodexApp.reportException(e, "css.g_DCWD");
                }
            }
            @Override
            public void b(final int max) {
                // Touch is turned off and the close button hidden while the wheel turns, so the
                // spin cannot be restarted or the dialog closed mid-spin.
                luckyWheel.setTouchEnabled(false);
                SoodexApp.getSoundMgr().playSpinSound();
                getView().findViewById(R.id.dcWheel_btnClose).setVisibility(View.INVISIBLE);
            }
        });


        // The stored triple is reused only if it belongs to this day (1..31). Otherwise any
        // progress from another day is cleared and the wheel starts fresh.
        int[] oldGame = challengeMgr.getStoredPositions();
        if (!(oldGame[0] >= 1 && oldGame[0] <= 31 && oldGame[0] == this.day)) {
            challengeMgr.clearProgress();
        }else{
            // Stage -2 means a difficulty choice was already unlocked, so the picker opens
            // directly.
            if(oldGame[2]==-2){
                showDifficultyPicker();
            } else if(oldGame[2]>=0 && oldGame[2]<=4) {
                luckyWheel.setInitialIndex(oldGame[2]);
                showResultButtons();
            }
        }
        rootView.findViewById(R.id.sdxDialog_rootView).setOnClickListener(null);
    }

    /**
     * Submits pending achievements only when ads are allowed and the fragment still has a context.
     */
    private void submitPendingAchievements(Activity activity) {
        if (!SoodexApp.isAdsAllowed() || getContext() == null) {
            return;
        }
        SoodexApp.getAchievementMgr().submitPending(activity);
    }

    /**
     * Wires the spin, watch-ad, buy, play, close and difficulty buttons. It needs rootView to be
     * inflated.
     */
    private void setupClickListeners() {
        rootView.findViewById(R.id.dcWheel_ivBtnSpin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another spin.
                v.setEnabled(false);
                SoodexApp.getSoundMgr().playClickSound();
                // Progress is saved before the wheel turns, so closing or recreating the dialog
                // mid-spin still restores to the result buttons for that slot.
                challengeMgr.saveProgress(day, Integer.valueOf(luckyItems.get(predeterminedIndex).f), predeterminedIndex);
                luckyWheel.e(predeterminedIndex);
            }
        });

        // Premium users get no watch-ad listener, and showResultButtons keeps that group hidden
        // for them.
        if(!UserMgr.isPremium()){
            rootView.findViewById(R.id.dcWheel_ivBtnWatchAd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundMgr().playClickSound();
                    AdsMgr.setRewardedLocation(AdsMgr.RewardedLocation.DAILY_CHALLENGE);
                    // Any state other than "loaded, not shown" records the request and forces a
                    // load. onRewardedLoaded then shows the ad when it arrives.
                    if(adState!=2) {
                        adRequested = true;
                        FirebaseMgr.logPrefixedEvent("rwd_4_optin_noad",null);
                        updateWatchAdButton(true);
                    } else {
                        showRewardedAd();
                        FirebaseMgr.logPrefixedEvent("rwd_4_optin",null);
                    }
                }
            });
        }

        ((TextView_Soodex)rootView.findViewById(R.id.dcWheel_tvBtnBuyPrice)).setText(String.valueOf(CoinMgr.getCoinReward()));
        // Only premium or subscribed users may spend coins. They pay CoinMgr.getCoinReward()
        // coins, the price shown on the button, to unlock the picker. Other users get an
        // information dialog instead.
        rootView.findViewById(R.id.dcWheel_ivBtnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                if(UserMgr.isPremium() || UserMgr.isSubscribed()) {
                    // On success, the main screen's daily challenge view is refreshed and pending
                    // achievements are submitted before the picker opens.
                    if(UserMgr.spendCoins(CoinMgr.getCoinReward())) {
                        ((MainActivity) getActivity()).refreshDailyChallenge();
                        submitPendingAchievements(getActivity());

                        showDifficultyPicker();
                    }else {
                        ((MainActivity) getActivity()).showToast(MainActivity.MsgType.WARNING, getString(R.string.errmsg_notEnoughCoins));
                    }
                    // Set whether or not the purchase succeeded.
                    eventPrefix="sdx_dc_rwd_coin_";
                }else{
                    YesNoDialog dialog = new YesNoDialog();
                    Bundle b = new Bundle();
                    b.putInt("dialogType", 5);
                    b.putString("dialogTitle", getString(R.string.PRO_featureNotAvailableTitle));
                    b.putString("dialogText", getString(R.string.PRO_featureNotAvailableDescription));
                    b.putInt("dialogBtns", 1);
                    dialog.setArguments(b);

                    if(getActivity()!=null) {
                        ((MainActivity)getActivity()).showDialogFragment(dialog, "css.g_YND", false);
                    }
                }
            }
        });
        // Users who cannot buy see the button with a different background.
        if(!UserMgr.isSubscribed() && !UserMgr.isPremium()){
            rootView.findViewById(R.id.dcWheel_ivBtnBuy).setBackgroundResource(R.drawable.btn_common_inv);
        }
        // Starts the spun difficulty, but only if the stored day matches this dialog and the
        // difficulty is 1..5. Otherwise it shows an error toast, dismisses the dialog and logs the
        // stored values.
        rootView.findViewById(R.id.dcWheel_btnPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                int[] tResult=challengeMgr.getStoredPositions();
                if(tResult[0]==day && tResult[1]>= 1 && tResult[1]<=5){
                    startGame(tResult[1]);
                    notifyDailyIfNeeded();
                } else {
                    ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.unknown_error));
                    dismiss();
                    SoodexApp.logException( new InvalidParameterException("DC Wrong parameter Day: "+String.valueOf(tResult[0]+" Diff: "+ String.valueOf(tResult[1]) )) );
                }
            }
        });


        rootView.findViewById(R.id.dcWheel_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });

        //*** DIFFICULTY_PICKER
        rootView.findViewById(R.id.dcWheel_ivBtnEasy).setOnClickListener(difficultyClickListener);
        // All five picker buttons share one listener, which reads the difficulty from each
        // button's tag.
        rootView.findViewById(R.id.dcWheel_ivBtnNormal).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnHard).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnVeryHard).setOnClickListener(difficultyClickListener);
        rootView.findViewById(R.id.dcWheel_ivBtnMaster).setOnClickListener(difficultyClickListener);

    }//end setupClickListeners

    /**
     * Shows whichever ad object is ready, AdMob first. The adState check prevents a second show
     * while one is on screen. Without a ready ad, it records the request and asks for a load.
     */
    private void showRewardedAd() {
        try {
            if( (rewardedAd != null || (maxRewardedAd != null && maxRewardedAd.isReady())) && adState!=3 ){
                adState = 3;
                SoodexApp.getSoundMgr().setPausedForAd(getActivity(),true);
                if (rewardedAd != null) {
                    rewardedAd.setFullScreenContentCallback(fullScreenCallback);
                    rewardedAd.show(getActivity(), userEarnedRewardListener);
                } else {
                    maxRewardedAd.showAd();
                }
            } else {
                // A load already in progress (adState 1) is left running. Any other state is reset
                // so the non-forced update below starts a new load.
                if(adState!=1) {
                    adState=0;
                }
                adRequested=true;
                updateWatchAdButton(false);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Replaces the spin button with the play, coin and, for non-premium users, watch-ad options,
     * and locks the wheel so the result stays fixed.
     */
    private void showResultButtons() {
        try {
            luckyWheel.setTouchEnabled(false);
            rootView.findViewById(R.id.dcWheel_groupBtnSpin).setVisibility(View.GONE);
            rootView.findViewById(R.id.dcWheel_tvChooseTitle).setVisibility(View.VISIBLE);
            if(!UserMgr.isPremium()) {
                rootView.findViewById(R.id.dcWheel_groupBtnWatchAd).setVisibility(View.VISIBLE);
                FirebaseMgr.logPrefixedEvent("rwd_4_visible",null);
            }
            rootView.findViewById(R.id.dcWheel_groupBtnBuy).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dcWheel_groupBtnPlay).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    OnUserEarnedRewardListener userEarnedRewardListener = new OnUserEarnedRewardListener() {
        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            // Same handling as the MAX onUserRewarded: reset the ad timer, then either unlock the
            // picker or store the pending flag if state was saved during the ad.
            adState=0;
            AdsMgr.resetAdTimer();
            if(rewardPendingDuringAd) {
                SoodexApp.getSpMgr().putBoolean(pendingRewardKey, true);
                SoodexApp.logDebug("ADS_REW","onSaveInstance_Called_DuringRewardedAd giveReward Pending");
            }else {
                showDifficultyPicker();
            }

            FirebaseMgr.logPrefixedEvent("rwd_4_rewarded",null);
            // Set after the picker is shown or deferred. The prefix is only read later, when a
            // difficulty button is tapped.
            eventPrefix="dc_rwd_ads_";
        }//end onUserEarnedReward
    };

    /** The rewarded ad's full screen callback. */
    FullScreenContentCallback fullScreenCallback =
            new FullScreenContentCallback() {

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    // The failed ad is dropped and a new load is forced.
                    rewardedAd = null;
                    adState=0;
                    SoodexApp.getSoundMgr().setPausedForAd(getActivity(),false);
                    // Seconds between load and failed show, included in the logged message.
                    long adTimeElapsed=(System.currentTimeMillis()-adLoadedTime)/1000;

                    updateWatchAdButton(true);
                    SoodexApp.logException(new Throwable("RewardedAdFailedtoShow TIM:"+adTimeElapsed+"\nMSG:" + adError.toString()));
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    SoodexApp.logDebug("ADS","RewardedDC_onAdShowedFullScreenContent");
                    // Called when ad showed the full screen content.
                    adState=3;
                    rewardPendingDuringAd=false;
                    rewardedAd = null;
                    FirebaseMgr.logPrefixedEvent("rwd_4_impression",null);
                    cancelCallback(impressionTimeoutTask);
                    // After AdsMgr.rewardFallbackSeconds, impressionTimedOut stores the reward as
                    // pending if the ad is still marked as displayed.
                    getHandler().postDelayed(impressionTimeoutTask, AdsMgr.rewardFallbackSeconds * 1000);
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    SoodexApp.logDebug("ADS","RewardedDC_onAdDismissedFullScreenContent");
                    // Called when fullscreen content is dismissed.
                    adState=0;
                    rewardedAd = null;
                    SoodexApp.getSoundMgr().setPausedForAd(getActivity(),false);
                    if(rootView.findViewById(R.id.dcWheel_groupBtnsDifficulty).getVisibility()!=View.VISIBLE) {//Only if not visible
                        updateWatchAdButton(true);
                    }
                }
            };

}
