/*
 * Builds the event screen from the event manager and the player's event data each time
 * refreshEvent runs: header texts, medal, a grid of level buttons and a leaderboard. The view is
 * inflated through a theme wrapper that the event manager styles. rootView is kept until
 * onDestroyView so that refreshEvent can tell whether there is a view to fill. Clicking a playable
 * level goes through openLevel, which shows either the PRO notice or the level wheel through the
 * host, which must be a MainActivity.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.EventMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.UserEventData;
import com.valtetor.sudoku.utils.WSClass;
import com.valtetor.sudoku2.R;

import java.util.Locale;

/**
 * The running event: its dates and time left, the player's levels, stars, score and medal, the
 * event's grid of levels and its leaderboard. The next level opens through EventWheelDialog, the
 * medal history through EventMedalDialog.
 */
public class EventFragment extends Fragment {

    /**
     * Set in onAttach and used to build the leaderboard rows.
     */
    private Context context;
    private View rootView;

    /**
     * Shared by every playable cell. Each cell's tag holds its level as an Integer, set in
     * populateGrid.
     */
    private final View.OnClickListener levelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClickSound();
            openLevel((Integer) v.getTag());
        }
    };

    /**
     * PRO events are open to premium and subscribed players only; any other player gets the PRO
     * notice instead of the wheel.
     */
    private void openLevel(int level) {
        // On a PRO event the notice goes to players who are neither premium nor subscribed, and
        // the wheel never opens for them.
        if (SoodexApp.getEventMgr().getRequisiteType() == EventMgr.EventRequisiteType.PRO && !UserMgr.isPremium() && !UserMgr.isSubscribed()) {
            YesNoDialog dialog = new YesNoDialog();
            Bundle b = new Bundle();
            b.putInt("dialogType", 5);
            b.putString("dialogTitle", getString(R.string.PRO_featureNotAvailableTitle));
            b.putString("dialogText", getString(R.string.PRO_featureNotAvailableDescription));
            b.putInt("dialogBtns", 1);
            dialog.setArguments(b);
            ((MainActivity) getActivity()).showDialogFragment(dialog, "css.g_YND", false);
            return;
        }
        EventWheelDialog wheel = new EventWheelDialog();
        Bundle b = new Bundle();
        b.putInt("level", level);
        wheel.setArguments(b);
        ((MainActivity) getActivity()).showDialogFragment(wheel, "css.g_EWD", true);
    }

    /**
     * One cell per level, the grid's cells tagged "0", "1", ... in order: played levels show their
     * medal step, the next level is playable and the rest are locked. Cells past the event's levels
     * are hidden.
     */
    private void populateGrid(EventMgr eventMgr, UserEventData eventData) {
        ViewGroup container = rootView.findViewById(R.id.event_flGrid);
        // Cleared first so that repeated refreshes replace the grid instead of stacking copies. A
        // layout id of 0 leaves the area empty.
        container.removeAllViews();
        if (eventMgr.getLayoutResId() == 0) return;

        ViewGroup grid = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(eventMgr.getLayoutResId(), container, false);
        container.addView(grid);
        TextView cell;
        // The loop runs until no view carries the next tag, so the grid layout alone decides how
        // many cells there are.
        for (int i = 0; (cell = grid.findViewWithTag(String.valueOf(i))) != null; i++) {
            int level = i + 1;
            // The String tag is replaced by the level number, which the click listener casts back
            // to Integer.
            cell.setTag(level);
            if (level > eventMgr.getMedalUnit()) {
                cell.setVisibility(View.INVISIBLE);
                continue;
            }
            cell.setText(String.valueOf(level));
            // With 3 levels completed and the event still open, levels 1 to 3 show as played,
            // level 4 is playable and clickable, and levels from 5 on are locked and disabled.
            // Once the event is completed, no level is playable.
            if (level <= eventData.getLevelsCompleted()) {
                cell.setBackgroundResource(MapLevelsFragment.getLevelBackground(4, 3));
            } else if (level == eventData.getLevelsCompleted() + 1 && !eventData.isCompleted()) {
                cell.setBackgroundResource(MapLevelsFragment.getLevelBackground(4, 0));
                cell.setOnClickListener(levelClickListener);
            } else {
                cell.setBackgroundResource(R.drawable.btn_level_dc_0star);
                cell.setEnabled(false);
            }
        }
    }

    private void populateLeaderboard(UserEventData eventData) {
        LinearLayout list = rootView.findViewById(R.id.event_layLeaderboard);
        list.removeAllViews();
        ((TextView) rootView.findViewById(R.id.event_tvPosition)).setText(
                String.format(Locale.ROOT, "%d / %d", eventData.getPosition(), eventData.getTotalPlayers()));
        WSClass.LeaderboardPlayer[] players = eventData.getLeaderboard();
        if (players == null) return;
        for (WSClass.LeaderboardPlayer player : players) {
            TextView_Soodex row = new TextView_Soodex(context, (String) null);
            row.setTextColor(Color.WHITE);
            // Locale.ROOT keeps digits and grouping the same on every device: a score of 12345
            // prints as "12,345".
            row.setText(String.format(Locale.ROOT, "%d. %s  %,d", player.position, player.name, player.score));
            list.addView(row);
        }
    }

    /**
     * Shows the event and the player's progress again, e.g. after a purchase or an event sync.
     */
    public void refreshEvent() {
        EventMgr eventMgr = SoodexApp.getEventMgr();
        UserEventData eventData = UserMgr.getEventData();
        // Returns quietly before the view exists, after it is destroyed, and while the manager or
        // the data is missing.
        if (rootView == null || eventMgr == null || eventData == null) return;

        ((TextView) rootView.findViewById(R.id.event_tvTitle)).setText(eventMgr.getTitleResId());
        ((TextView) rootView.findViewById(R.id.event_tvDates)).setText(eventMgr.getDateRangeText());
        ((TextView) rootView.findViewById(R.id.event_tvTimeLeft)).setText(
                SoodexTools.formatDuration(eventMgr.getMillisUntilEnd(), "D", "H", "M", "S"));
        ((TextView) rootView.findViewById(R.id.event_tvProgress)).setText(
                String.format(Locale.ROOT, "%d / %d", eventData.getLevelsCompleted(), eventMgr.getMedalUnit()));
        ((TextView) rootView.findViewById(R.id.event_tvStars)).setText(String.valueOf(eventData.getStars()));
        ((TextView) rootView.findViewById(R.id.event_tvScore)).setText(String.format(Locale.ROOT, "%,d", eventData.getScore()));

        ImageView medal = rootView.findViewById(R.id.event_ivMedal);
        // The medal follows the star count. NONE hides the image but keeps its space in the
        // layout.
        EventMgr.EventMedalType medalType = eventMgr.getMedalTypeForPoints(eventData.getStars());
        if (medalType == EventMgr.EventMedalType.NONE) {
            medal.setVisibility(View.INVISIBLE);
        } else {
            medal.setImageResource(eventMgr.getMedalResId(medalType));
            medal.setVisibility(View.VISIBLE);
        }

        populateGrid(eventMgr, eventData);
        populateLeaderboard(eventData);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        // The event's colours apply to this screen only, through its own theme wrapper.
        ContextThemeWrapper themed = new ContextThemeWrapper(getActivity(), 0);
        if (SoodexApp.getEventMgr() != null) {
            SoodexApp.getEventMgr().applyTheme(themed);
        }
        // cloneInContext makes the inflated views read their attributes from the themed wrapper
        // rather than from the activity.
        rootView = inflater.cloneInContext(themed).inflate(R.layout.fragment_event, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView.findViewById(R.id.event_btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).popBackStackIfAny();
            }
        });
        rootView.findViewById(R.id.event_btnMedals).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).showDialogFragment(new EventMedalDialog(), "css.g_EMD", false);
            }
        });
        // The first fill happens here. onResume fills the screen again, so the first show
        // refreshes twice.
        refreshEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Progress may have changed in a game played from this screen.
        refreshEvent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that refreshEvent does nothing between onDestroyView and the next
        // onCreateView.
        rootView = null;
    }
}
