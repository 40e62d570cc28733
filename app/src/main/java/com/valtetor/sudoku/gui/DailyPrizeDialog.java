/*
 * Handles a daily login reward with a four-day streak. The static helpers keep the last claim time
 * in "sp5" and the streak day in "sp6": calculateStreakDay derives the next day from the time
 * since the last claim, and claimDailyPrize stores that day, stamps the time and adds the day's
 * coins. The dialog itself only shows the four prize amounts and highlights the stored streak day;
 * it does not call claimDailyPrize.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

public class DailyPrizeDialog extends SDX_DialogFragment {
    /****************************************************
     HELPERS
     ****************************************************/
    private void setDayBackground(int resId, View view) {
        // Padding is saved and restored around the background change, because setting a background
        // resource can replace the view's padding with the drawable's padding.
        int paddingBottom = view.getPaddingBottom();
        int paddingStart = view.getPaddingLeft();
        int paddingEnd = view.getPaddingRight();
        int paddingTop = view.getPaddingTop();

        view.setBackgroundResource(resId);

        view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    /**
     * Days 1 to 4 give 15, 30, 50 and 70 coins; any other day gives 0.
     */
    private static int getPrizeCoins(int streakDay) {
        switch (streakDay) {
            case 1:
                return 15;
            case 2:
                return 30;
            case 3:
                return 50;
            case 4:
                return 70;
            default:
                return 0;
        }
    }

    /**
     * 1380 minutes is 23 hours and 2760 is 46 hours. With a stored day of 2, a claim 30 hours
     * later gives 3, one 50 hours later gives 1, and one 10 hours later keeps 2. With no earlier
     * claim, the gap is forced to 1380, so the result is 0+1 = 1. The result is capped at 4, and
     * it is 1 if an exception occurs.
     */
    public static int calculateStreakDay() {
        int result = 1;

        try {
            long minutesSinceClaim;
            long nowMillis = SoodexApp.getCurrentTimeMillis();
            long lastClaimMillis = SoodexApp.getSpMgr().getLong("sp5", 0);
            int streakDay = SoodexApp.getSpMgr().getInt("sp6", 0);

            minutesSinceClaim = (nowMillis - lastClaimMillis) / 60000;
            if (lastClaimMillis == 0 && nowMillis > 0) {
                minutesSinceClaim = 1380;
            }

            if (minutesSinceClaim >= 1380) {
                //reset streakDay
                if (minutesSinceClaim > 2760) {
                    result = 1;
                } else {
                    result = streakDay + 1;
                    if (result >= 4) {
                        result = 4;
                    }
                }
            } else {
                result = streakDay;
            }
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }

        return result;
    }

    public static boolean claimDailyPrize() {
        try {
            int newDay = calculateStreakDay();

            // The new day and the current time are written before the coins are added, so the next
            // calculation measures from this claim.
            SoodexApp.getSpMgr().putInt("sp6", newDay);
            SoodexApp.getSpMgr().putLong("sp5", SoodexApp.getCurrentTimeMillis());

            //Add Coins
            UserMgr.addCoins(getPrizeCoins(newDay));

            return true;
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }

        return false;
    }

    private void setupCloseButton() {
        getView().findViewById(R.id.dailyPrize_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });
    }

    private void populateViews() {
        ((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay1Coins)).setText(
                String.valueOf(getPrizeCoins(1))
        );
        ((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay2Coins)).setText(
                String.valueOf(getPrizeCoins(2))
        );
        ((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay3Coins)).setText(
                String.valueOf(getPrizeCoins(3))
        );
        ((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvDay4Coins)).setText(
                String.valueOf(getPrizeCoins(4))
        );

        // Unlike calculateStreakDay, the default here is 1; any value other than 2–4 highlights
        // day 1, while the message uses getPrizeCoins of the stored value.
        int streakDay = SoodexApp.getSpMgr().getInt("sp6", 1);
        switch (streakDay) {
            case 2:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay2));
                break;

            case 3:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay3));
                break;

            case 4:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay4));
                break;

            default:
                setDayBackground(R.drawable.grad_daily_enabled, getView().findViewById(R.id.dailyPrize_layDay1));
                break;
        }

        ((TextView_Soodex) getView().findViewById(R.id.dailyPrize_tvMessage)).setText(
                getString(R.string.DP_message)
                        .replace("%d", String.valueOf(getPrizeCoins(streakDay)))
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves nothing into outState; the super implementation is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setRetainInstance(true);
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
        return inflater.inflate(R.layout.dialog_daily_prize, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateViews();

        setupCloseButton();
    }
}
