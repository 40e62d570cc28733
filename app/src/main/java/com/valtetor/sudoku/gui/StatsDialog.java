/*
 * Shows a dialog of the player's statistics. onCreateView inflates the layout into rootView, then
 * onViewCreated wires the close and week-stats buttons and writes each figure into its TextView,
 * formatted with the locale from LanguageMgr. Most figures come from static UserMgr and
 * UserStatsMgr calls, while the achievement line combines the unlocked count with the total number
 * of achievements. The week score comes from the newest of three stored weeks that has data. Both
 * buttons play a click sound and dismiss the dialog, and the week button then asks MainActivity to
 * show StatsWeekDialog.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.AchievementMgr;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku.utils.UserEventHistory;
import com.valtetor.sudoku2.R;

import java.util.Locale;

/**
 * Dialog showing the player's map, classic, daily challenge, event, achievement, leaderboard and
 * weekly figures. It is filled once per created view.
 */
public class StatsDialog extends SDX_DialogFragment
{
    /**
     * Set in onCreateView. Every view lookup in setupButtons and populateStats goes through it, so
     * neither may run before the layout is inflated.
     */
    private View rootView;
	/**
	 * Set in onAttach. Only populateStats uses it, to get the current level name.
	 */
	private Context context;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both calls use rootView, which onCreateView has already set.
        setupButtons();
        populateStats();
    }
	
	private void setupButtons()
	{
		// Each button id must exist in dialog_stats, because the result of findViewById is used
		// without a null check.
		rootView.findViewById(R.id.stats_ivBtnClose).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Play sound here
				SoodexApp.getSoundMgr().playClickSound();
				
				StatsDialog.this.dismiss();
			}
		});

        rootView.findViewById(R.id.stats_ivBtnWeekStats).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Play sound here
                SoodexApp.getSoundMgr().playClickSound();
                // This dialog is dismissed first so the two dialogs never show together.
                StatsDialog.this.dismiss();
                ((MainActivity)getActivity()).showDialogFragment(new StatsWeekDialog(),"css.g_SWD", true);
            }
        });
    }
	
	/**
	 * Writes each figure straight into its view. Every id below must be present in dialog_stats,
	 * since no lookup is checked for null.
	 */
	private void populateStats()
	{
		Locale locale = LanguageMgr.getLocale(this.getActivity());
		// Reused for every figure. "%,d" groups digits by the locale, so 12345 shows as "12,345"
		// in English and "12.345" in German.
		int count = 0;
		
		// Map mode
		((TextView)rootView.findViewById(R.id.stats_tvMapTrophies)).setText(UserMgr.getCurrentLevelName(context));
		
		// The map won figure is the current level number rather than a separate count.
		count = UserMgr.getCurrentLevel();
		((TextView)rootView.findViewById(R.id.stats_tvMapWon)).setText(String.format(locale,"%,d", count));
		
		// The type argument picks the mode: 1 for map, 2 for classic, 3 for daily challenge and 4
		// for event, matching the star views that each call fills.
		count = UserMgr.getCountByType(1);
		((TextView)rootView.findViewById(R.id.stats_tvMapStars)).setText(String.format(locale,"%,d", count));
		
		// Classic mode
		count = UserStatsMgr.getGamesStarted(2);
		((TextView)rootView.findViewById(R.id.stats_tvClassicTrophies)).setText(String.format(locale,"%,d", count));
		
		// "%%" is a literal percent sign, so 75 shows as "75%".
		count = UserStatsMgr.getWinPercent(2); 
		((TextView)rootView.findViewById(R.id.stats_tvClassicWon)).setText(String.format(locale,"%,d%%", count));
		
		count = UserMgr.getCountByType(2);
		((TextView)rootView.findViewById(R.id.stats_tvClassicStars)).setText(String.format(locale,"%,d", count));
		
		// Daily Challenges
		count = UserMgr.getDailyChallengeCount();
		((TextView)rootView.findViewById(R.id.stats_tvDCTrophies)).setText(String.format(locale,"%,d", count));
		
		count = UserMgr.getCountByType(3);
		((TextView)rootView.findViewById(R.id.stats_tvDCStars)).setText(String.format(locale,"%,d", count));
		
		// Event
		count = UserEventHistory.getTrophyCount();
		((TextView)rootView.findViewById(R.id.stats_tvEventTrophies)).setText(String.format(locale,"%,d", count));
		
		count = UserMgr.getCountByType(4);
		((TextView)rootView.findViewById(R.id.stats_tvEventStars)).setText(String.format(locale,"%,d", count));
		
		// Achievements
		count = SoodexApp.getAchievementMgr().countUnlocked();
		((TextView)rootView.findViewById(R.id.stats_tvAchievementScore)).setText(String.format(locale,
				getString(R.string.ST_achievementScore), count, AchievementMgr.Achievements.values().length));
		
		// Leaderboard
		count = UserMgr.getDifficultyScore(1);
		((TextView)rootView.findViewById(R.id.stats_tvLeaderboardScoreEasy)).setText(String.format(locale,"%,d", count));

        // Difficulty arguments 1 to 5 fill the easy, normal, hard, very hard and master score
        // views in that order.
        count = UserMgr.getDifficultyScore(2);
        ((TextView)rootView.findViewById(R.id.stats_tvLeaderboardScoreNormal)).setText(String.format(locale,"%,d", count));

		count = UserMgr.getDifficultyScore(3);
		((TextView)rootView.findViewById(R.id.stats_tvLeaderboardScoreHard)).setText(String.format(locale,"%,d", count));
        count = UserMgr.getDifficultyScore(4);
		((TextView)rootView.findViewById(R.id.stats_tvLeaderboardScoreVeryHard)).setText(String.format(locale,"%,d", count));
        count = UserMgr.getDifficultyScore(5);
		((TextView)rootView.findViewById(R.id.stats_tvLeaderboardScoreMaster)).setText(String.format(locale,"%,d", count));

        // Week Stats
        if (UserStatsMgr.getInstance().hasData(UserStatsMgr.StatsHistoryDataIndex.LAST_WEEK)) {
            // Checks the newest week first. If last week has no data but the previous week scored
            // 340, the view shows "340".
            count = UserStatsMgr.getInstance().getTotalScore(UserStatsMgr.StatsHistoryDataIndex.LAST_WEEK);
        } else if (UserStatsMgr.getInstance().hasData(UserStatsMgr.StatsHistoryDataIndex.PREVIOUS_WEEK)) {
            count = UserStatsMgr.getInstance().getTotalScore(UserStatsMgr.StatsHistoryDataIndex.PREVIOUS_WEEK);
        } else if (UserStatsMgr.getInstance().hasData(UserStatsMgr.StatsHistoryDataIndex.FIRST_WEEK)) {
            count = UserStatsMgr.getInstance().getTotalScore(UserStatsMgr.StatsHistoryDataIndex.FIRST_WEEK);
        } else {
            // Used only when none of the three weeks has data, so the view shows "0" instead of a
            // stale value left from an earlier figure.
            count = 0;
        }
        ((TextView)rootView.findViewById(R.id.stats_tvWeekStatsScore)).setText(String.format(locale,"%,d", count));
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Kept for populateStats, which runs after attach, once the view has been created.
		this.context = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
		
		// Inflated with attachToRoot false, because the dialog fragment attaches the returned view
		// itself.
		rootView = inflater.inflate(R.layout.dialog_stats, container, false);
		// These calls change the hosting activity's window, not the dialog's.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		return rootView;
	}
}
