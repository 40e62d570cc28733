/*
 * Builds a table of monthly daily-challenge trophies, newest month first, back to August 2020,
 * three per row, with a year header row before each year's months. Each trophy slot is tagged with
 * its "yyyymm" value, and a tap opens DailyChallengeMapLevelsFragment for that month after
 * checking the range. onViewCreated stores the activity context first, because building the rows
 * resolves view, drawable and string ids by name through it. The close button is wired only when
 * the rows were built, which needs the daily challenge manager to exist.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

import java.security.InvalidParameterException;
import java.util.Locale;

public class DailyChallengeTrophyDialog extends SDX_DialogFragment {
    private View rootView;
    /**
     * Set in onViewCreated before any row is built; every resource lookup by name goes through it.
     */
    private Context activityContext;

    /**
     * Joins the year with the zero-padded month, e.g. (2021, 3) gives "202103", so comparing the
     * numbers orders months by time.
     */
    private String formatYearMonth(int year, int month) {
        return String.valueOf(year) + String.format(Locale.US, "%02d", month);
    }

    /**
     * Returns false without touching the table when there is no daily challenge manager; otherwise
     * fills the table and returns true.
     */
    private boolean buildTrophyRows() {
        if (SoodexApp.getDailyChallengeMgr() != null) {
            int index;
            int slotInRow;
            int year;
            int month;
            int[] prevData;

            slotInRow = 0;

            year = SoodexApp.getDailyChallengeMgr().getYear();
            month = SoodexApp.getDailyChallengeMgr().getMonth();

            // The flag is stored as false after a month tap; in that case the tutorial text is
            // hidden and the key is removed.
            if (!SoodexApp.getSpMgr().getBoolean("sp_dctd_001", true)) {
                rootView.findViewById(R.id.dcTrophy_txtTutorial).setVisibility(View.GONE);
                SoodexApp.getSpMgr().remove("sp_dctd_001");
            }

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            TableRow row_trophies = (TableRow) inflater.inflate(R.layout.row_dc_trophies, null, false);
            TableRow row_currentYear = (TableRow) inflater.inflate(R.layout.row_dc_year, null, false);
            TableLayout tblTrophies = (TableLayout) rootView.findViewById(R.id.dcTrophy_Table);

            // The current year gets its header here unless the month is 12, because the loop adds
            // a header itself whenever it reaches a December, including on its first pass.
            if (month != 12) {
                ((TextView_Soodex) row_currentYear.findViewById(R.id.row_dc_tvYear)).setText(String.valueOf(year));
                tblTrophies.addView(row_currentYear);
            }

            // Walks back one month per pass until it passes August 2020; starting from 202011
            // gives Nov, Oct, Sep and Aug, four slots over two rows.
            while (Integer.valueOf(formatYearMonth(year, month)) >= 202008) {
                if (month == 12) {
                    row_currentYear = (TableRow) inflater.inflate(R.layout.row_dc_year, null, false);
                    ((TextView_Soodex) row_currentYear.findViewById(R.id.row_dc_tvYear)).setText(String.valueOf(year));
                    tblTrophies.addView(row_currentYear);
                }

                // Slots run from 1 to 3, matching the numeric suffixes of the slot view ids looked
                // up by name below.
                slotInRow++;

                // Index 0 decides between a coloured and a greyed trophy, and index 1 is shown as
                // the star count.
                prevData = UserMgr.getCustomChallengeStars(year, month);

                index = activityContext.getResources().getIdentifier(
                        "row_dc_trophies_lay" + String.valueOf(slotInRow),
                        "id",
                        SoodexApp.getAppPackage());

                row_trophies.findViewById(index).setVisibility(View.VISIBLE);

                index = activityContext.getResources().getIdentifier(
                        "row_dc_trophies_ivTrophy" + String.valueOf(slotInRow),
                        "id",
                        SoodexApp.getAppPackage());

                ImageView ivTrophy = ((ImageView) row_trophies.findViewById(index));

                // August 2020 uses its own trophy image; every other month uses the drawable named
                // after its month number.
                if (year == 2020 && month == 8) {
                    ivTrophy.setImageDrawable(activityContext.getResources().getDrawable(R.drawable.ic_trophyb));
                } else {
                    ivTrophy.setImageDrawable(
                            activityContext.getResources()
                                    .getDrawable(
                                            activityContext.getResources()
                                                    .getIdentifier(
                                                            "ic_trophy" + String.valueOf(month),
                                                            "drawable",
                                                            SoodexApp.getAppPackage()
                                                    )
                                    )
                                    .mutate()
                    );
                }

                RelativeLayout row_trophies_currentLay = (RelativeLayout) row_trophies.findViewById(
                        activityContext.getResources().getIdentifier(
                                "row_dc_trophies_lay" + String.valueOf(slotInRow),
                                "id",
                                SoodexApp.getAppPackage())
                );

                // The "yyyymm" tag is parsed back in monthClickListener to find which month was
                // tapped.
                row_trophies_currentLay.setTag(String.valueOf(year) + String.format(Locale.US, "%02d", month));
                row_trophies_currentLay.setOnClickListener(monthClickListener);
                ((TextView_Soodex) row_trophies.findViewById(
                        activityContext.getResources().getIdentifier(
                                "row_dc_trophies_tvMonth" + String.valueOf(slotInRow),
                                "id",
                                SoodexApp.getAppPackage())
                )).setText(getString(
                        activityContext.getResources().getIdentifier(
                                "sdx_month" + String.valueOf(month),
                                "string",
                                SoodexApp.getAppPackage())
                ));

                ((TextView_Soodex) row_trophies.findViewById(
                        activityContext.getResources().getIdentifier(
                                "row_dc_trophies_tvStarCount" + String.valueOf(slotInRow),
                                "id",
                                SoodexApp.getAppPackage())
                )).setText(String.valueOf(prevData[1]));

                if (prevData[0] > 0)
                {
                    ((TextView_Soodex) row_trophies.findViewById(
                            activityContext.getResources().getIdentifier(
                                    "row_dc_trophies_tvStarCount" + String.valueOf(slotInRow),
                                    "id",
                                    SoodexApp.getAppPackage())
                    )).setText(String.valueOf(prevData[1]));

                } else {
                    //gray trophy
                    ColorMatrix matrix = new ColorMatrix();
                    // Zero saturation renders the trophy in grey; this branch runs when
                    // prevData[0] is zero or less, and it also switches the star icon off.
                    matrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

                    ((ImageView) row_trophies.findViewById(
                            activityContext.getResources().getIdentifier(
                                    "row_dc_trophies_ivTrophy" + String.valueOf(slotInRow),
                                    "id",
                                    SoodexApp.getAppPackage())
                    )).setColorFilter(filter);

                    ((ImageView) row_trophies.findViewById(
                            activityContext.getResources().getIdentifier(
                                    "row_dc_trophies_ivStar" + String.valueOf(slotInRow),
                                    "id",
                                    SoodexApp.getAppPackage())
                    )).setImageResource(R.drawable.ic_star_small_off);
                }

                // Crossing into the previous year forces the slot count to 3, so the current row
                // is flushed even if it is partly filled. For example, Feb and Jan fill slots 1
                // and 2, the row is added, and December then gets a new year header and a fresh
                // row.
                if (month == 1) {
                    year--;
                    month = 12;
                    slotInRow = 3;
                } else {
                    month--;
                }

                // A full row is appended and a fresh one inflated for the next month.
                if (slotInRow >= 3) {
                    tblTrophies.addView(row_trophies);

                    row_trophies = (TableRow) inflater.inflate(R.layout.row_dc_trophies, null, false);
                    slotInRow = 0;
                }
            }

            // Appends the last row when it is partly filled; slots never reached keep their layout
            // defaults.
            if (slotInRow > 0) {
                tblTrophies.addView(row_trophies);
            }

            return true;
        }

        return false;
    }

    private void setupCloseButton() {
        getView().findViewById(R.id.dcTrophy_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });
    }

    /**
     * Splits the "yyyymm" tag into year (characters 0–4) and month (characters 4–6). Only months
     * from 202008 up to the manager's current year-month open the month map, with saved game mode
     * 3; any other value is logged.
     */
    View.OnClickListener monthClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SoodexApp.getSoundMgr().playClickSound();

            int yearMonth = Integer.parseInt(v.getTag().toString());
            int challengeYear = Integer.parseInt(
                    v.getTag().toString().substring(0, 4));
            int challengeMonth = Integer.parseInt(
                    v.getTag().toString().substring(4, 6)
            );

            if (yearMonth >= 202008 && yearMonth <= Integer.parseInt(SoodexApp.getDailyChallengeMgr().getYearMonth())) {
                GameModeMgr.setSavedGameMode(3);

                dismiss();

                DailyChallengeMapLevelsFragment mapDailyChallenge = new DailyChallengeMapLevelsFragment();
                mapDailyChallenge.setCustomDate(challengeYear, challengeMonth, yearMonth);
                ((MainActivity) getActivity()).replaceFragment(mapDailyChallenge, "css.g_DCMLF", true);
            } else {
                SoodexApp.logException(new InvalidParameterException("DC custom YM invalid: " + v.getTag().toString()));
            }

            // Stored whether or not the month was valid, so the next time the rows are built the
            // tutorial text is hidden.
            SoodexApp.getSpMgr().putBoolean("sp_dctd_001", false);
        }
    };

    /****************************************************
     Lifecycle
     ****************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
        rootView = inflater.inflate(R.layout.dialog_dc_trophy, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activityContext = getActivity();

        // The close button is left unwired when there is no daily challenge manager.
        if (buildTrophyRows()) {
            setupCloseButton();
        }
    }
}
