/*
 * Fills the weekly statistics dialog once its view exists. populateStats picks the week: the
 * latest one from UserStatsMgr, or the one named by the argument. It formats each score with the
 * context's language locale and then clears UserStatsMgr's sync-pending state. The locale comes
 * from the context saved in onAttach, so populateStats must run after attachment, as it does from
 * onViewCreated.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;

import java.util.Locale;

/**
 * The scores of one week: win rate, days played, difficulty, speed and mistakes, and their total.
 * Argument "css.g_SWD_k001" holds the StatsHistoryDataIndex ordinal of the week; without it the
 * latest week with data is shown.
 */
public class StatsWeekDialog extends SDX_DialogFragment
{
    private View rootView;
    private Context context;

    private void populateStats()
    {
        UserStatsMgr stats = UserStatsMgr.getInstance();
        UserStatsMgr.StatsHistoryDataIndex week = stats.getLatestWeek();
        if (getArguments() != null && getArguments().containsKey("css.g_SWD_k001"))
        {
            // The argument must be a valid ordinal of StatsHistoryDataIndex, since it indexes
            // values() directly.
            week = UserStatsMgr.StatsHistoryDataIndex.values()[getArguments().getInt("css.g_SWD_k001")];
        }
        Locale locale = LanguageMgr.getLocale(context);

        ((TextView) rootView.findViewById(R.id.statsWeek_tvWeek)).setText(stats.getWeekRangeLabel(week));
        ((TextView) rootView.findViewById(R.id.statsWeek_tvWinRate)).setText(String.format(locale, "%,d", stats.getWinRatePercent(week)));
        ((TextView) rootView.findViewById(R.id.statsWeek_tvDaysPlayed)).setText(String.format(locale, "%,d", stats.getDaysPlayedPercent(week)));
        ((TextView) rootView.findViewById(R.id.statsWeek_tvDifficulty)).setText(String.format(locale, "%,d", stats.getDifficultyScore(week)));
        ((TextView) rootView.findViewById(R.id.statsWeek_tvSpeed)).setText(String.format(locale, "%,d", stats.getSpeedScore(week)));
        ((TextView) rootView.findViewById(R.id.statsWeek_tvMistakes)).setText(String.format(locale, "%,d", stats.getMistakeScore(week)));
        ((TextView) rootView.findViewById(R.id.statsWeek_tvTotal)).setText(String.format(locale, "%,d", stats.getTotalScore(week)));

        // The new week's report has now been seen.
        UserStatsMgr.clearSyncPending();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Records the class name for crash reports before the layout is inflated.
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.dialog_stats_week, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        rootView.findViewById(R.id.statsWeek_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });
        populateStats();
    }
}
