/*
 * Runs the unlock emulation on the map and animates the screen alongside it. It starts the
 * fragment's EmulationTask on the shared thread pool, then starts two animators that share one
 * duration of emulationCount × 120 ms. The first counts the star label up from 0 to emulationCount
 * × 3. The second scrolls the map from its current position back to the top. For example, an
 * emulationCount of 10 gives 1200 ms while the label counts from 0 to 30. run reads the emulation
 * fields and views through fragment, so fragment must be set before run is called.
 */
package com.valtetor.sudoku.gui;

import android.animation.ValueAnimator;
import android.os.AsyncTask;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku2.R;

class DailyChallengeMapLevelsFragment$16 implements Runnable
{
    DailyChallengeMapLevelsFragment fragment;

    @Override
    public void run() {
        final long duration =  fragment.emulationCount * 120L;
        // The task runs on the thread pool rather than the serial executor, so it does not wait
        // behind other AsyncTasks. Both animators below start right after it, on the calling
        // thread.
        fragment.new EmulationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            ValueAnimator va = new ValueAnimator();
            va.setObjectValues(0, (fragment.emulationCount * 3));      //interpolator
            va.setDuration(duration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // If the star label cannot be updated, for example because the view is gone,
                    // the animator drops its listeners and jumps to its end, so it stops calling
                    // into the view.
                    try {
                        ((TextView_Soodex) fragment.rootView.findViewById(R.id.MapLevels_tvStars)).setText(String.valueOf(animation.getAnimatedValue()));
                    } catch (Exception e) {
                        if (animation != null) {
                            animation.removeAllUpdateListeners();
                            animation.end();
                        }
                    }
                }
            });
            va.start();

            ValueAnimator scrolling = new ValueAnimator();
            // Scrolls from the current offset down to 0, the top of the map, over the same
            // duration as the star count.
            scrolling.setObjectValues(fragment.scrollView.getScrollY(), 0);
            scrolling.setDuration(duration);
            scrolling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        // The animated value is an Integer because both end values passed to
                        // setObjectValues are Integers.
                        fragment.scrollView.setScrollY((Integer) animation.getAnimatedValue());
                    } catch (Exception e) {
                        if (animation != null) {
                            animation.removeAllUpdateListeners();
                            animation.end();
                        }
                    }
                }
            });
            scrolling.start();
        }

    }
