/*
 * Shows the splash screen and runs the app's start-up steps in a background task, reporting each
 * step as a progress percentage, a hint or error line and a one-time logo fade-in. onResume
 * schedules LaunchSplash on a Timer, which starts SplashTask on the UI thread; if the fragment is
 * not yet added, launchPending makes onAttach retry. onPause cancels a running task. A finished
 * result the fragment could not act on is kept in pendingResult and passed to
 * MainActivity.showMainScreen on the next resume once consent is given.
 */
package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SplashFragment extends Fragment
{
    /**
     * Requests the daily-challenge tutorial, resets all tutorials and stores "css.g_SF_001" as
     * false. doInBackground reads that flag with a default of true, so this setup runs only while
     * the flag is unset or true.
     */
    public static void runFirstLaunchSetup() {
        DailyChallengeMapLevelsFragment.requestTutorialOnNextLoad();
        TutorialMgr.resetAllTutorials();
        SoodexApp.getSpMgr().putBoolean("css.g_SF_001", false);
    }
    /**
     * Created on the UI thread by LaunchSplash and set to null by onPause when a running task is
     * cancelled. onResume reads its status to decide whether to deliver pendingResult or launch
     * again.
     */
    private SplashTask splashTask;
    /**
     * Set when doInBackground starts. Non-forced pauses sleep only while less than 4000 ms have
     * passed since then.
     */
    private long startTime = 0;
	/**
	 * Both slots start with the same random hint. Slot 0 may be replaced by the upgrade message,
	 * and only the 10–30% steps use slot 0, so that message disappears once progress reaches 40%.
	 */
	private String[] hints = new String[2];
    /**
     * Indexed by the message index when the error flag is set. The only shown error step uses
     * index 1, which is splash_msg20Error.
     */
    private String[] errorMessages = new String[5];
	private Context context;
	private View logoView;
	private boolean paused = false;
	private int pendingResult = 0;
	private boolean launchPending = false;
	
	private void loadSplashMessages()
	{
        // Load a random hint (hint resources are numbered from 1)
        int nTotalMessages = Integer.valueOf(context.getString(R.string.splash_hintTotal)); // total number of messages
        Random random = new Random();
        // nextInt(n) + 1 gives 1..n. For example, a total of 12 picks from splash_hint1 to
        // splash_hint12.
        int nRandomMessage = random.nextInt(nTotalMessages) + 1;
        // Subscribed users skip the first hint
        if (nRandomMessage == 1 && UserMgr.isSubscribed()) {
            nRandomMessage += 1;
        }

        // The hint resource may be missing
        try {
            // An unknown name makes getIdentifier return 0, so getString throws and the catch
            // leaves an empty hint.
            hints[0] = getString(getResources().getIdentifier("splash_hint" + String.valueOf(nRandomMessage), "string", SoodexApp.getAppPackage()));
        } catch (Exception e) {
            SoodexApp.reportException(e, "splash_hint" + String.valueOf(nRandomMessage));
            hints[0] = "";
        }

		hints[1] = hints[0];

        // Load error messages
        errorMessages[0] = (String) getText(R.string.splash_msg10Error);
        errorMessages[1] = (String) getText(R.string.splash_msg20Error);
        errorMessages[2] = (String) getText(R.string.splash_msg25Error);
        errorMessages[3] = (String) getText(R.string.splash_msg30Error);
        errorMessages[4] = (String) getText(R.string.splash_msg40Error);

		// Check if we just upgraded, if so put the upgrade message up.
		try{
			// A stored version above 1000 is reset to 17 before the comparison below.
			if (SoodexApp.initSpMgr(context).getInt("sp1", 0) > 1000){
				// Reset an out-of-range stored version
				SoodexApp.initSpMgr(context).putInt("sp1", 17);
			}

			// The stored version is only read here and never updated, so the upgrade text appears
			// whenever it is lower than the build number.
			if (SoodexApp.initSpMgr(context).getInt("sp1", 0) < SoodexApp.getBuildNumber()) {
				hints[0] = (String) getText(R.string.splash_msg01Upgrade);
			}
		}catch(Exception ex){
			SoodexApp.logException(ex);
		} 
	}

    private void setupBackgrounds(View v)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen pixel size, so the background is decoded scaled to the display.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        try {
            v.findViewById(R.id.splash_rootView).setBackground(SoodexTools.decodeScaledDrawable(getResources(), R.drawable.bgnd_splash, metrics.widthPixels, metrics.heightPixels, false));
            ImageView progressBkg = (ImageView) v.findViewById(R.id.splash_ivProgressBarBackground);
            progressBkg.setImageResource(R.drawable.ic_pb_background);
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
	}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A launch deferred because the fragment was not added is scheduled again once a context
        // exists.
        if (launchPending)
        {
            // Start the splash task that could not start while detached
            new Timer().schedule(new LaunchSplash(),10);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SoodexApp.recordCrashMessage (this.getClass().getSimpleName());
        
        // Force the locale in the activity
        LanguageMgr.applyLanguage(getActivity());
    
        View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        // Retains the fragment instance, and fields such as splashTask and pendingResult, across
        // configuration changes.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        try {
            // getView() may be null here; any failure is ignored.
            SoodexTools.unbindDrawables(getView().findViewById(R.id.splash_rootView)); // Release the background drawables
        } catch (Exception ex) {

        } finally {
            System.gc(); // Request garbage collection
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        // Cancel the running splash task
        if (splashTask != null && splashTask.getStatus() == AsyncTask.Status.RUNNING){
            splashTask.cancel(true);
            splashTask = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;

        if (splashTask != null) {
            // If the task finished without showing the main screen and consent is now given,
            // pendingResult is delivered. Otherwise a new task runs, and it jumps straight to 100%
            // once the app is initialized.
            if (splashTask.getStatus() == AsyncTask.Status.FINISHED && SoodexApp.getConsentFlag()) {
                ((MainActivity)getActivity()).showMainScreen(pendingResult);
                return;
            }
        }

        // Timer runs off the UI thread, so LaunchSplash posts the task start to the UI thread
        // itself.
        new Timer().schedule(new LaunchSplash(),10);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		try
		{		
			if (context == null)
			{
				// Falls back to the activity when onAttach has not set context. loadSplashMessages
				// below needs it for string lookups and preferences.
				context = getActivity();
			}
		} catch (Exception ex)
		{
			SoodexApp.logException(new NullPointerException("GetActivity() null"));
		}
        setupBackgrounds(view);
        logoView = view.findViewById(R.id.splash_ivCompanyLogo);
		loadSplashMessages();
    }

    /**
     * Progress values are (percent, message index, error flag). The result is 0 on success, 25
     * when a database repair is pending and -1 when cancelled.
     */
    private class SplashTask extends AsyncTask<Void, Integer, Integer> 
	{
        private int currentProgress;
        private ClipDrawable mDrawable;
        private boolean animationStarted = false;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
            currentProgress = 0;
        }

		/**
		 * Sleeps 500 ms while the splash has been shown for less than 4 seconds.
		 */
		private void pauseBetweenSteps() {
			pauseWithForce(false);
		}

		private void pauseWithForce(boolean forcePause) {
			sleepIfSplashRecent(forcePause, 500L);
		}

		private void sleepIfSplashRecent(boolean forcePause, long wait) {
            // For example, at 3900 ms elapsed a step still sleeps the full wait, while at 4100 ms
            // only forced pauses sleep.
            if (System.currentTimeMillis() - startTime < 4000 || forcePause) {
                try {
                    Thread.sleep(wait);
                } catch (Exception e) {

                }
            }
        }
		
		@Override
		protected Integer doInBackground(Void... arg0)
		{
			// Pause for splash
			startTime = System.currentTimeMillis();
			publishProgress(10, 0, 0);
			pauseBetweenSteps();

            // AsyncTask skips onPostExecute for a cancelled task, so this -1 only ends the
            // background work early.
            if (isCancelled()) return -1;

            // Indicates whether this has already been run.  If so, don't repeat the initialization steps
            if (!SoodexApp.isAppInitialized())
            {	
                publishProgress(20, 0, 0);
                pauseBetweenSteps();
                if (isCancelled()) return -1;

                // The default of true makes the very first run perform runFirstLaunchSetup.
                if (SoodexApp.getSpMgr().getBoolean("css.g_SF_001", true)){
                    runFirstLaunchSetup();
                }

                publishProgress(30, 0, 0);
                pauseBetweenSteps();
                if (isCancelled()) return -1;

                // Ads
                AdsMgr.initialize();

                // From here on, message index 1 shows hints[1], the random hint without the
                // upgrade replacement.
                publishProgress(40, 1, 0);
                pauseBetweenSteps();
                if (isCancelled()) return -1;

                // Database
                DBManager.getInstance();
                
                try {
                	// Shows the red repair message for a forced 5 s and returns before
                	// setAppInitialized, so the next run repeats every init step. A failure of this
                	// check is only logged.
                	if (DBManager.isRepairPending()) {                	
                    	// Error flag 1 with index 1 shows errorMessages[1] in red.
                    	publishProgress(45, 1, 1);
                    	// Show the error message for 5 seconds
                    	sleepIfSplashRecent(true, 5000L);
                		return 25;
                	}
                } catch (Exception dbe) {
        			SoodexApp.logException(dbe);
                }
                
                publishProgress(60, 1, 0);
                pauseBetweenSteps();

                if (isCancelled()) return -1;

                // CALCULATE STATS
				try {
                	UserStatsMgr.getInstance();
				} catch (Exception ex) {
					SoodexApp.logException(ex);
				}

                publishProgress(85, 1, 0);
                pauseBetweenSteps();
            }

			publishProgress(100, 1, 0);
			// Reached only when no step returned early. Later runs see the app as initialized and
			// go straight to 100%.
			SoodexApp.setAppInitialized(true);
			// A forced 500 ms pause, whatever the elapsed time, so the full bar stays visible.
			pauseWithForce(true);
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
            try
            {
            	// If the activity is gone or the fragment is paused, the result is stored for
            	// onResume. With neither premium nor consent, nothing happens here.
            	if (!isCancelled() && getActivity() != null && !paused) {
            		if (UserMgr.isPremium() || SoodexApp.getConsentFlag()) {
            			((MainActivity)getActivity()).showMainScreen(result);
            		} 
            	} else {
            		pendingResult = result;
            	}
            }
            catch(Exception ex)
            {
                SoodexApp.logException(ex);
                getActivity().finish(); // Close the activity
            }
		}

        @Override
        protected void onProgressUpdate(Integer... params)
        {

            // Updates can arrive after the view is destroyed or the task is cancelled.
            if (getView() == null || isCancelled()) return;
	
	        // The fade-in starts on the first update of each task only. The finally block makes
	        // the logo visible even if loading the animation fails.
	        if (logoView != null && !animationStarted) {
	            try {
	                logoView.setVisibility(View.INVISIBLE);
	                Animation aniFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_fade_in);
	                logoView.startAnimation(aniFadeIn);
	                animationStarted = true;
	            } catch (Exception e) {
                    SoodexApp.logException(e);
	            } finally {
	                logoView.setVisibility(View.VISIBLE);
	            }
	        }

            // Update the description text and the progress bar
            try {
                // params: progress value, message index, error flag
                TextView tvLoadDescription = (TextView_Soodex)getView().findViewById(R.id.splash_tvLoadDescription);
                ImageView ivProgressBar = (ImageView)getView().findViewById(R.id.splash_ivProgressBar);
                if (params[2] == 0)
                {
                    tvLoadDescription.setText(hints[params[1]]);
                }
                else
                {
                    tvLoadDescription.setText(errorMessages[params[1]]);
                    tvLoadDescription.setTextColor(0xFFFF0000);
                }

                // The bar only moves forward; a value at or below the current one leaves it
                // unchanged.
                if(currentProgress < params[0])
                {
                    // Animate the progress bar from the current value to the new one
                    ValueAnimator progressBarAnimator = new ValueAnimator();
                    progressBarAnimator.setObjectValues(currentProgress, params[0]);
                    progressBarAnimator.setDuration(500);
                    progressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            currentProgress = Integer.valueOf(animation.getAnimatedValue().toString());
                            mDrawable = (ClipDrawable) ivProgressBar.getDrawable();
                            // ClipDrawable levels run from 0 to 10000, so the percent is
                            // multiplied by 100. For example, 45 becomes 4500 and shows 45% of the
                            // bar.
                            mDrawable.setLevel(currentProgress * 100);
                        }
                    });
                    progressBarAnimator.start();
                }
            }
            catch (Exception e)
            {
                SoodexApp.logException(e);
            }
        }
    }

    /**
     * Runs on the Timer thread. If the fragment is not added, it only sets launchPending so
     * onAttach can reschedule it.
     */
    class LaunchSplash extends TimerTask
    {
        @Override
        public void run()
        {
        		if (!isAdded()) {
        			launchPending = true;
        			return;
        		}
        		launchPending = false;
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // THREAD_POOL_EXECUTOR runs the task in parallel instead of queuing it
                        // behind other tasks on AsyncTask's default serial executor.
                        splashTask = new SplashTask();
                        // Execute the asynchronous process in parallel
                        splashTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
        }
    }
}
