/*
 * Checks the week report dialog reached from the statistics dialog of the main menu. After the
 * main menu is up, it records one game and sets the week-report flag in the shared preferences. It
 * then clicks the stats button and the week button inside StatsDialog (tag css.g_SD), and reads
 * StatsWeekDialog (tag css.g_SWD). The total must match UserStatsMgr's current-week score, the
 * speed must read 100, and isSyncPending must read false afterwards.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The week's scores, opened from the statistics dialog of the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StatsWeekDialogTest {

    @Test
    public void showsTheWeeksScoresAndMarksTheWeekReportSeen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStartTest.awaitMainMenu(activity);
        // A won game this week: 3 stars, no mistakes, in 5 minutes.
        UserStatsMgr.getInstance().recordGameResult(1, 3, 0, 3, 300);
        // A new week's report waiting to be seen, as a week roll leaves it.
        SoodexApp.getSpMgr().putBoolean("css.m_usm_010", true);

        activity.findViewById(R.id.main_btnStats).performClick();
        // Each click is followed by idling the main looper, so the dialog's fragment transaction
        // is committed before findFragmentByTag looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        StatsDialog stats = (StatsDialog) activity.getSupportFragmentManager().findFragmentByTag("css.g_SD");
        stats.getView().findViewById(R.id.stats_ivBtnWeekStats).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        StatsWeekDialog week = (StatsWeekDialog) activity.getSupportFragmentManager().findFragmentByTag("css.g_SWD");
        assertNotNull(week);
        // The expected total is read from UserStatsMgr rather than written out, so this line
        // checks the display, not the scoring.
        int total = UserStatsMgr.getInstance().getTotalScore(UserStatsMgr.StatsHistoryDataIndex.CURRENT_WEEK);
        assertEquals(String.valueOf(total), ((TextView) week.getView().findViewById(R.id.statsWeek_tvTotal)).getText().toString());
        // 100 is the value this one game of 300 seconds with no mistakes must show; no other speed
        // is checked.
        assertEquals("100", ((TextView) week.getView().findViewById(R.id.statsWeek_tvSpeed)).getText().toString());
        assertFalse(UserStatsMgr.isSyncPending());
    }
}
