/*
 * Shows one month of the daily challenge as a map with one numbered button per day, placed over a
 * background image. The background is a bundled drawable for January; other months are downloaded
 * through Glide, and the bundled image is used if the download fails. Level rows for the month are
 * then read from the local database, missing or inconsistent rows are rebuilt, and stars are
 * reconciled with the user's saved totals. The flags backgroundLoaded and levelsLoaded link the
 * two loads: the current level only starts pulsing, and the map only scrolls to it, after both are
 * done. loadMap waits through a pre-draw listener until the scroll view has a width, because
 * button coordinates are scaled from that width. A Handler-driven countdown shows the time until
 * the next day and rebuilds the map when it runs out. A past month can be shown instead of the
 * current one through setCustomDate.
 */
package com.valtetor.sudoku.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.bitmaptools.OpenGLHelper;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.DailyChallengeMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.KonfettiMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.DailyChallengeLevelGenerator;
import com.valtetor.sudoku.utils.GlideApp;
import com.valtetor.sudoku2.R;

import java.security.InvalidParameterException;
import java.util.Calendar;
import java.util.Locale;

import nl.dionsegijn.konfetti.xml.KonfettiView;

public class DailyChallengeMapLevelsFragment extends Fragment {

    /*
            The map fragment works in a loop:
            Load image in Background --> on finished loading  --> load the level data from internal db
            initChallengeMgr   >>    getView().findViewById(R.id.MapLevels_ivBackgroundImage)
                > glide         >>      populateLevels()      >>   startCurrentLevelPulse();
     */

    //region Constants
    private final int baseDelay = 600;
    /**
     * Tag placed on the countdown label so onResume can find the label again with findViewWithTag
     * and restart its ticking.
     */
    private final String countdownTag = "idCDT";
    //endregion

    //region Variables
    private DailyChallengeMgr challengeMgr;
    /**
     * Set in onAttach. populateLevels falls back to getActivity when it is null, and loadMap
     * reports failure when it is null at the end.
     */
    private Context context;
    /**
     * Returned from onCreateView. Posted runnables and listeners check it for null before they use
     * it.
     */
    View rootView;  //main View
    /**
     * Found lazily in attachScrollListener. Its width fixes the coordinate scale, and it is also
     * scrolled by the emulation runnable.
     */
    ScrollView scrollView;  //Activities scrollView

    //Level properties
    private float scale;  //scale factor for the level coordinates of the background image
    /**
     * Target of the pulse and the auto-scroll. populateLevels sets it to the last unlocked day
     * with 0 stars, and startCurrentLevelPulse may replace it by looking up the unlocked level's
     * tag.
     */
    private TextView_Soodex currentLevelView;  //holds reference to the current level view

    /**
     * Replaced on each startCurrentLevelPulse; setPulseAnimating ends it or restarts it.
     */
    private AnimatorSet pulseAnimator; //holds the current level animator
    /**
     * Non-null while an auto-scroll exists. scheduleScrollAnimation starts a new scroll only when
     * it is null, so cancelling code resets it to null.
     */
    private ValueAnimator scrollAnimator; //holds the scroll animator info
    private KonfettiMgr konfettiMgr;

    //Load process
    private boolean backgroundLoaded = false;  //background image loaded
    private boolean levelsLoaded = false;  //level db info loaded
    /**
     * Passed to PageMgr.getLevelCoordinates so the button positions match whichever background is
     * shown, and mirrored in the preference sp24b.
     */
    private boolean backgroundFailed = false; //background loading failed (glide)

    /**
     * Holds a level ID as returned by getDayKey, not a day number.
     */
    private int unlockedLevel = 0;  //last unlocked level
    /**
     * Decrypted state from the fld5 column of the unlocked level's row; a null column counts as 1.
     * Clicking the unlocked level opens the wheel dialog only when this is 1.
     */
    private int levelState = 1;     //playstate for the unlocked level
    /**
     * Set from the clock in startCountdown and lowered by 1000 on each tick.
     */
    private long countdownMillis; //remaining time for the countdown
    private TextView_Soodex countdownView;  //holds the countdown text view
    /**
     * True while a past month is shown. It is set by setCustomDate or restored in onCreate, and
     * initChallengeMgr clears it when the month is out of range.
     */
    boolean customDate = false;

    /**
     * Year and month packed as yyyyMM, for example 202103. The other two fields hold the same date
     * split apart.
     */
    int customYearMonth = 0;
    int customYear = 0;
    int customMonth = 0;

    /**
     * Result of the last loadMap call. onResume restarts the pulse only when it is true.
     */
    private boolean mapReady = false;  //result of the last loadMap call

    /**
     * Stops attachScrollListener from adding a second pre-draw listener while one is still
     * waiting.
     */
    private boolean preDrawRegistered = false;  //is onpredraw listener registered
    private View difficultyDialog;
    private boolean tutorialShown = false;
    /**
     * Re-entry guard for loadMap: a call made while another load is running returns at once.
     */
    private boolean loading = false;
    /**
     * Handles clicks on unlocked level buttons. The level id comes from the "lvlID:<id>" tag split
     * on ':', so "lvlID:42" gives 42. The day number comes from the button's text.
     */
    private View.OnClickListener levelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are ignored while SoodexApp reports a level data dialog as open.
            if (!SoodexApp.levelDataDialogOpen) {    //clicking level

                SoodexApp.getSoundMgr().playClickSound();
                int levelID = Integer.parseInt(SoodexTools.splitString(view.getTag().toString(), ':')[1]);
                int levelDay = Integer.parseInt(((TextView_Soodex) view).getText().toString());
                GameModeMgr.setSavedGameMode(3);

                // If the level data dialog is already showing, the click closes it instead of
                // opening anything.
                if (!((MainActivity) getActivity()).hasFragment("css.g_LDD")) { //not opened

                    // Only the newest unlocked level, with state 1, opens the wheel dialog. For a
                    // past month, the custom date is passed along so the dialog works on the same
                    // month.
                    if (unlockedLevel == levelID && levelState == 1) {  //latest level
                        DailyChallengeWheelDialog dcwd = new DailyChallengeWheelDialog();
                        Bundle b = new Bundle(2);
                        b.putInt("day", levelDay);
                        if (customDate) {
                            b.putInt("customYearMonth", customYearMonth);
                            b.putInt("customYear", customYear);
                            b.putInt("customMonth", customMonth);
                        }
                        dcwd.setArguments(b);
                        ((MainActivity) getActivity()).showDialogFragment(dcwd, "css.g_DCWD", true);
                    } else { //completed level
                        // Every other unlocked level opens the level data dialog with its id and
                        // day.
                        LevelDataDialog ld = LevelDataDialog.newInstance(levelID, levelDay, true);
                        ((MainActivity) getActivity()).showDialogFragment(ld, "css.g_LDD", true);
                    }
                } else {  //already opened
                    ((MainActivity) getActivity()).removeFragment("css.g_LDD", false);
                }
            }
        }
    };
    /**
     * Attached to buttons for past days that stay locked because an earlier day has no stars yet.
     * It only plays a click and shows a toast.
     */
    private View.OnClickListener completePreviousListener = new View.OnClickListener() { //level is disabled because the previous was not completed.
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playClickSound();
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.NORMAL, getString(R.string.GML_completePrevious));
        }
    };
    /**
     * Created with the fragment and runs countdown ticks on the looper it was created on.
     */
    Handler handler = new Handler();
    /**
     * Ticks only while not idle; onPause stops it and startCountdown restarts it.
     */
    countdownTimerRunnable countdownRunnable = new countdownTimerRunnable();
    boolean countdownStarted = false;
    /**
     * Stars per day for a past month, indexed by day − 1. It is filled only by loadStarsFromCursor
     * and stays null for the current month.
     */
    int[] levelStars; //levels stars during custom

    //Emulation
    int emulationFrom;
    int emulationTo;
    int emulationCount;
    int[] emulationStars;
    //endregion

    /**
     * Loads the necessary data and starts the map loading process
     */
    private void initChallengeMgr() {
        // A custom month is used only from 202008 up to, but not including, the current month. For
        // example, 202103 while the current month is 202106 builds its own manager. 0, or the
        // current month itself, falls through to the shared manager and clears every custom field.
        if (customYearMonth >= 202008 && customYearMonth < Integer.parseInt(SoodexApp.getDailyChallengeMgr().getYearMonth())) {
            try {
                challengeMgr = new DailyChallengeMgr(context, customYear, customMonth);
            } catch (Exception e) {
                SoodexApp.logException(e);
                // If building the requested month fails, the earliest allowed month, 2020/8, is
                // loaded instead.
                challengeMgr = new DailyChallengeMgr(context, 2020, 8);
            }
        } else {
            customDate = false;
            customYearMonth = 0;
            customYear = 0;
            customMonth = 0;
            challengeMgr = SoodexApp.getDailyChallengeMgr();
        }
    }

    /**
     * Loads in the custom level StarNumbers[i] info from the journal cursor (SoodexCrypt encrypted)
     */
    private void loadStarsFromCursor(Cursor cursor) {

        try {
            // One slot per day of the month; unset days keep 0.
            levelStars = new int[challengeMgr.getDaysInMonth()];
            // The saved custom totals: index 1 is compared with the stars found in rows below, and
            // index 0 chooses how any shortfall is spread.
            int[] totalStars = UserMgr.getCustomChallengeStars(challengeMgr.getYear(), challengeMgr.getMonth());

            String srch = SoodexApp.getAppHash();

            int level_col = cursor.getColumnIndexOrThrow("fld2");
            int stars_col = cursor.getColumnIndexOrThrow("fld14");
            int levelID = 0;
            int stars = 0;
            int starSum = 0;

            // The cursor is moved before each read, so it must start before the first row. The
            // finally block rewinds it to that position for populateLevels.
            while (!cursor.isClosed() && !cursor.isAfterLast()) {
                cursor.moveToNext();
                if (!cursor.isAfterLast()) {

                    levelID = cursor.getInt(level_col);
                    if (cursor.isNull(stars_col)) {
                        stars = 0;
                    } else {
                        try {
                            // If decryption fails, stars keeps the value from the previous row.
                            stars = Integer.valueOf(SoodexCrypt.decrypt(srch, cursor.getString(cursor.getColumnIndexOrThrow("fld14"))));
                        } catch (Exception e) {
                            //keeps the previous value
                        }
                    }
                    // fld2 is used as a 1-based day. A value outside 1..days throws, the outer
                    // catch logs it, and reading stops with the stars gathered so far.
                    levelStars[levelID - 1] = stars;
                    starSum = starSum + stars;
                }
            }

            //Level star distribution calculation
            if (starSum < totalStars[1]) {
                int tS = totalStars[1] - starSum;
                if (totalStars[0] == 0) {
                    // Fills days from the first one, up to 3 stars each, without going past the
                    // second-to-last day. For example, tS 5 with all days at 0 gives day 1 three
                    // stars and day 2 two; j ends at 1, so the unlocked level is customYearMonth
                    // followed by "2".
                    int i = 0, j = 0;
                    while (i < tS && j < levelStars.length - 1) {
                        if (levelStars[j] < 3) {
                            levelStars[j]++;
                            i++;
                        }
                        if (levelStars[j] == 3) j++;
                    }
                    unlockedLevel = Integer.valueOf(String.valueOf(customYearMonth) + String.valueOf(j + 1));
                } else {
                    // Raises every day that has r stars by one, sweeping all days for r = 0, 1, 2,
                    // until the shortfall is covered. For example, three days at 0 with tS 4
                    // become [1,1,1], then [2,1,1].
                    int i = 0, j = 0, r = 0;
                    while (i < tS && r < 3) {
                        if (levelStars[j] == r) {
                            levelStars[j]++;
                            i++;
                            continue;
                        }

                        j++;
                        if (j == levelStars.length) {
                            r++;
                            j = 0;
                        }
                    }
                    unlockedLevel = challengeMgr.getDateKey();
                }
            } else { //no missing stars
                // With no missing stars, the first day is the starting point; populateLevels then
                // moves the unlocked level past every starred day.
                unlockedLevel = challengeMgr.getDayKey(1);
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.moveToPosition(-1);
        }
    }

    /**
     * Refreshes the map data populating it with the corresponding level numbers and states
     *
     * @return is operation was successful
     */
    private boolean refreshMap() {
        // Rebuilds the whole map. It is called after either background path finishes and when the
        // countdown runs out.
        return populateLevels(0);
    }

    /**
     * Populates the map with the level buttons of the current month
     */
    private boolean populateLevels(int gameState) {

        //region  Exception - Aborting loading
        if (rootView == null)
            return false;
        //endregion

        final String srch = SoodexApp.getAppHash();
        // Holds x,y pairs ordered by level number. The set for the bundled fallback background is
        // used when the download failed.
        final float[] pageCoord = PageMgr.getLevelCoordinates(challengeMgr.getMonth(), backgroundFailed);
        PageMgr.getPage(challengeMgr.getMonth());
        // Saved star string in which character n holds day n's stars. It matches level_State,
        // which is built from an "x" placeholder and saved at the end.
        String avUnl = UserMgr.getDailyChallengeStars();

        int lSize;  //Level icon size
        // The icon size comes from the 0-star drawable and is cached in sp26a, so later failures
        // reuse the last good size, or 200 if none was saved.
        try { //try to get default. If it fails use saved value.
            lSize = SoodexTools.getDrawable(context, R.drawable.btn_level_dc_0star).getIntrinsicWidth();
            if (lSize > 0)
                SoodexApp.getSpMgr().putInt("sp26a", lSize);
        } catch (Exception e) {
            lSize = SoodexApp.getSpMgr().getInt("sp26a", 200);
            SoodexApp.reportException(e, "mContext: " + (context == null ? "NULL" : "OK"));
        }
        // Typeface name for the level numbers, read from a style attribute and passed to each
        // button.
        TypedArray att = context.obtainStyledAttributes(R.style.SDX_typeface_title_numbers, new int[]{R.attr.sdx_typeface});
        String tfc = att.getString(0);
        att.recycle();

        final DBManager dbm = DBManager.getInstance();

        ViewGroup vg;
        // Refreshes the status bar and clears the old buttons; if either step fails, the map is
        // not rebuilt.
        try {
            refreshStatusBar();
            vg = (FrameLayout) rootView.findViewById(R.id.MapLevels_flLevelContainer);
            vg.removeAllViews();
        } catch (Exception e) {
            SoodexApp.logException(new LoadgingLevelsException("Stars counter adjustment", e));
            return false;
        }

        ViewGroup.LayoutParams btnLayout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int maxLevelCount = challengeMgr.getDaysInMonth();

        //Level data retrieval
        int _id_col;
        int stars_col;
        int level_col;
        int state_col;
        String sql = null;
        Cursor cursor;
        try {
            // Selects rows keyed from day 1 through day 31 in ascending order, so a single pass
            // can match them to days in order. Using 31 covers every month length.
            sql = "SELECT _id,fld2,fld14,fld5 FROM tbl3 WHERE _id >= " + challengeMgr.getDayKey(1) +
                    " AND _id <= " + challengeMgr.getDayKey(31) + " ORDER BY _id ASC";
            cursor = dbm.rawQuery(sql);
            _id_col = cursor.getColumnIndexOrThrow("_id");
            level_col = cursor.getColumnIndexOrThrow("fld2");
            stars_col = cursor.getColumnIndexOrThrow("fld14");
            state_col = cursor.getColumnIndexOrThrow("fld5");
        } catch (Exception e) {
            SoodexApp.reportException(new LoadgingLevelsException("Querying levels", e), sql);
            return false;
        }

        // Stops the pulse and the scroll before the buttons they animate are removed and rebuilt.
        setPulseAnimating(false);

        if (!customDate) {
            // For the current month, the stored unlocked day is reset when there are no rows or
            // when it comes before this month's first key. It is reset again if it lies beyond
            // today's key.
            if (cursor.isClosed() || cursor.isAfterLast() || challengeMgr.getUnlockedDay() < challengeMgr.getDayKey(1)) {
                challengeMgr.resetUnlockedDay();
            }
            unlockedLevel = challengeMgr.getUnlockedDay();

            if (unlockedLevel > challengeMgr.getDateKey()) { //out of sync
                challengeMgr.resetUnlockedDay();
                unlockedLevel = challengeMgr.getUnlockedDay();
            }
        } else {
            // For a past month, stars and the unlocked level come from the rows, and the cursor is
            // then rewound.
            loadStarsFromCursor(cursor);
        }

        int mode_val = UserMgr.getSelectedDifficulty();
        // -1 means no difficulty is selected, so the user's tier is used instead. The value is
        // used only when rebuilt levels are written back.
        if (mode_val == -1) {
            mode_val = UserMgr.getDifficultyTier();
        }

        //region Database related
        int level_id = 1;
        String level_State = "x";
        int aState = 1;
        int totStars = 0;
        int myStars = 0;
        int cLevelID;
        DailyChallengeLevelGenerator levgen = null;
        int levelNumber = 1;
        int stars = 0;
        boolean flErr = false;
        // aState and stars are not cleared between days, so a value that fails to decrypt keeps
        // the previous day's value.
        for (int id = 1; id <= maxLevelCount; id++) {
            flErr = false;

            // flErr marks a day whose row is missing, belongs to another day or is invalid; such a
            // day is rebuilt below.
            if (cursor.isClosed() || cursor.isAfterLast()) {
                flErr = true;
            } else {
                cursor.moveToNext();

                if (cursor.isAfterLast())
                    flErr = true;
                else {

                    cLevelID = challengeMgr.getDayKey(id);  //current LevelID
                    try {
                        level_id = cursor.getInt(_id_col); //Level DB ID
                        // Rows are sorted by _id and walked in step with getDayKey(id). A row for
                        // a later level is stepped back so the next id can match it; a row for an
                        // earlier id is passed over. Either way this level is rebuilt.
                        if (level_id != cLevelID) {

                            if (level_id > cLevelID) {
                                cursor.moveToPrevious();
                            }
                            flErr = true;
                        } else {

                            levelNumber = cursor.getInt(level_col);
                            // The stored level number must lie in 1..getDaysInMonth(); otherwise
                            // the day number is used and the row is rebuilt.
                            if (levelNumber <= 0 || levelNumber > challengeMgr.getDaysInMonth()) {
                                levelNumber = id;
                                flErr = true;
                            }

                            if (cursor.isNull(stars_col)) {
                                stars = 0;
                            } else {
                                try {
                                    stars = Integer.valueOf(SoodexCrypt.decrypt(srch, cursor.getString(stars_col)));
                                } catch (Exception e) {
                                    SoodexApp.logException(new MapLevelDamagedException("Level_ID: " + String.valueOf(id) + " in LevelStars", e));
                                }
                            }

                            boolean stateNull = cursor.isNull(state_col);
                            try {
                                // A null state column counts as state 1.
                                aState = stateNull ? 1 : Integer.valueOf(SoodexCrypt.decrypt(srch, cursor.getString(state_col)));
                            } catch (Exception e) {
                                SoodexApp.logException(new MapLevelDamagedException("Level_ID: " + String.valueOf(id) + " in levelState", e));
                            }
                        }
                    } catch (Exception e) {
                        SoodexApp.logException(new MapLevelDamagedException("Level_ID: " + String.valueOf(id), e));
                        flErr = true;
                    }
                }
            }

            // Rebuilding: a past-month day with stars is regenerated with those stars, and any
            // other day gets a fresh stats row. Both cases reset the day number and state to
            // defaults.
            if (flErr) {

                //Correct missing data
                level_id = challengeMgr.getDayKey(id);

                // levelStars is read only for past months, where loadStarsFromCursor has filled
                // it; for the current month the check stops at customDate.
                if (customDate && levelStars.length >= id)
                    stars = levelStars[id - 1];
                else
                    stars = 0;

                if (stars == 0) {
                    DBManager.getInstance().insertStatsRow(challengeMgr.getYear(), challengeMgr.getMonth(), id);
                    levelNumber = id;
                    aState = 1;
                } else {
                    if (levgen == null)
                        levgen = new DailyChallengeLevelGenerator(challengeMgr.getYear(), challengeMgr.getMonth());
                    levgen.saveDailyLevel(mode_val, id, String.valueOf(stars));
                    levelNumber = id;
                    aState = 1;
                }
            }

            if (!customDate) {
                // For the current month, the saved string wins when it records more stars than the
                // row, or when the row's value is outside 0..3. The row is then rewritten; for
                // example, a row with 1 star against a saved '3' becomes 3.
                if (stars < 0 || stars > 3 ||
                        stars == 0 && (avUnl.charAt(levelNumber) == '1' || avUnl.charAt(levelNumber) == '2' || avUnl.charAt(levelNumber) == '3') ||
                        stars == 1 && (avUnl.charAt(levelNumber) == '2' || avUnl.charAt(levelNumber) == '3') ||
                        stars == 2 && (avUnl.charAt(levelNumber) == '3')) {
                    stars = Character.getNumericValue(avUnl.charAt(levelNumber));
                    if (levgen == null)
                        levgen = new DailyChallengeLevelGenerator(challengeMgr.getYear(), challengeMgr.getMonth());
                    levgen.saveDailyLevel(mode_val, levelNumber, String.valueOf(stars));
                }
            } else {
                // For a past month, a row with fewer stars than levelStars is raised to that count
                // and saved.
                int customStars = levelStars[id - 1];
                if (stars < customStars) {
                    try {
                        if (levgen == null)
                            levgen = new DailyChallengeLevelGenerator(challengeMgr.getYear(), challengeMgr.getMonth());
                        stars = customStars;
                        levgen.saveDailyLevel(mode_val, levelNumber, String.valueOf(customStars));
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            }

            //Drawing
            int cell_id = (levelNumber - 1) * 2;  //Position of the X coordinate in the pageCoords array
            // Centers the icon on the scaled point: a coordinate of 100 at scale 2.7 with a 200 px
            // icon gives 270 − 100 = 170.
            float x = pageCoord[cell_id] * scale - lSize / 2.0f;
            float y = pageCoord[cell_id + 1] * scale - lSize / 2.0f;

            if (context == null) {
                context = getActivity();
            }
            TextView_Soodex iv = new TextView_Soodex(context, tfc); //btn
            iv.setLayoutParams(btnLayout);
            iv.setTextColor(getResources().getColor(R.color.sdx_text_levelDC, null));
            iv.setGravity(Gravity.CENTER);
            iv.setText(String.valueOf(levelNumber));
            iv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            iv.setFixSizeToBackground(true);

            // This tag is how clicks, the pulse lookup and EmulationTask find a day's button.
            iv.setTag("lvlID:" + level_id);

            // totStars is shown in the star label, and myStars is saved as the past-month total.
            totStars = totStars + stars;
            level_State = level_State + String.valueOf(stars);
            myStars = myStars + stars;
            // Each starred day at or after the unlocked level moves the unlocked level to its key
            // + 1 and saves it. Because days are walked in order, it ends up just past the last
            // starred day.
            if (level_id >= unlockedLevel && stars > 0) {
                unlockedLevel = level_id + 1;
                challengeMgr.updateUnlockedDay(unlockedLevel);
            }

            // Checked after the advance above, so levelState is taken from the day that is now
            // unlocked.
            if (level_id == unlockedLevel)
                levelState = aState;

            // Unlocked when the day is not after today and is either starred or not past the
            // unlocked level; day 1 is always unlocked.
            if (level_id <= challengeMgr.getDateKey() && (stars > 0 || level_id <= unlockedLevel) || levelNumber == 1) {
                //level number 1 is always shown unlocked

                //Level unlocked
                iv.setOnClickListener(levelClickListener);
                iv.setBackgroundResource(MapLevelsFragment.getStarsBackground(stars));

                // Each unlocked day with 0 stars overwrites this field, so the last one in the
                // month becomes the pulse and scroll target.
                if (stars == 0) {
                    currentLevelView = iv;
                }

                try {
                    // This can only be true when the day got in through the levelNumber == 1
                    // clause. Such a case is logged, not blocked.
                    if (level_id > challengeMgr.getDateKey() || (stars <= 0 && level_id > unlockedLevel)) {
                        SoodexApp.logException(new InvalidParameterException("Level unlocked failed: LevelID:" + String.valueOf(level_id) +
                                " DBid:" + String.valueOf(challengeMgr.getDateKey()) +
                                " stars:" + String.valueOf(stars) +
                                " MaxUnl:" + String.valueOf(unlockedLevel)));
                    }
                } catch (Exception e) {
                    SoodexApp.logException(e);
                }
            } else {

                //Level locked
                if (levelNumber > challengeMgr.getDay()) {
                    //day not available yet
                    iv.setEnabled(false);
                    iv.setTextColor(getResources().getColor(R.color.sdx_text_levelDC, null));
                } else {        //not completed previous levels
                    iv.setOnClickListener(completePreviousListener);
                }

                iv.setBackgroundResource(R.drawable.btn_level_dc_0star);
            }

            vg.addView(iv); //adding btn

            // The position is set after the button has been added to the container.
            iv.setX(x);
            iv.setY(y);

            // The countdown label goes under the button for the day after today.
            if (level_id == challengeMgr.getDateKey() + 1)
            { //adding remaining time counter

                TypedArray styleAtt = context.obtainStyledAttributes(R.style.SDX_text_common, new int[]{R.attr.sdx_typeface});
                String typeFace = styleAtt.getString(0);
                styleAtt.recycle();

                TextView_Soodex tv = new TextView_Soodex(context, typeFace);
                tv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setTextColor(Color.WHITE);
                tv.setGravity(Gravity.CENTER);
                long millis = DailyChallengeMgr.getMillisUntilNextDay();

                String txt = getString(R.string.errmsg_synchronize);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                // A non-positive time shows the synchronize message at 15 sp. Otherwise the
                // formatted time is shown at 17 sp and the countdown starts ticking.
                if (millis > 0) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    txt = SoodexTools.formatTime(millis / 1000, null);
                }

                tv.setText(txt);
                tv.setShadowLayer(1, 1, 1, getResources().getColor(R.color.sdx_btnMenu_shadow, null));
                tv.setWidth(lSize);
                tv.setTag(countdownTag);
                vg.addView(tv);

                tv.setX(x);
                // Placed 0.9 of the icon size below the button's top; for a 200 px icon that is
                // 180 px.
                tv.setY(y + (int) (lSize * 0.9));
                if (millis > 0) {
                    countdownView = tv;
                    startCountdown();
                }
            }
        }

        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars)).setText(String.valueOf(totStars));

        // The current month saves its per-day star string. A past month saves its star sum plus
        // 100 once every day is done, so 80 stars on a finished month is saved as 180.
        if (!customDate)
            UserMgr.saveDailyChallengeStars(challengeMgr.getYearMonth(), level_State);
        else {
            if (unlockedLevel > challengeMgr.getDayKey(challengeMgr.getDaysInMonth())) {
                myStars += 100;
            }
            UserMgr.saveCustomChallengeStars(challengeMgr.getYear(), challengeMgr.getMonth(), myStars);
        }

        //tutorial window

        if (SoodexApp.getSpMgr().getBoolean("css.g_DCMLF_001", false)) {
            showTutorialDialog();
        }

        // The unlocked level has moved past the last day's key, meaning every day has stars.
        if (unlockedLevel > challengeMgr.getDayKey(challengeMgr.getDaysInMonth())) {
            showChallengeFinished();
        }

        // When the time since the last sync exceeds the time left in the day, the user is told and
        // a handshake is started.
        if (!customDate && SoodexApp.getTimeSinceSync() > DailyChallengeMgr.getMillisUntilNextDay()) {
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_dailyChallengeOutOfSync));
            ((MainActivity) getActivity()).startHandshake();
        }

        // The pulse starts here only if the background is already in; otherwise the background
        // callback starts it after its own refreshMap.
        levelsLoaded = true;
        if (backgroundLoaded)
            startCurrentLevelPulse();
        return true;
    }

    /**
     * Load the Map from the local resources
     */
    private boolean loadBackgroundImage(boolean displayError) {
        //Load resource bitmap

        int scaleX = scrollView.getWidth();
        // The background is requested at three times the width in height. If the GPU texture limit
        // is smaller, the size is clamped while keeping the 1:3 ratio: a limit of 4096 with a
        // width of 1440 gives 1365 × 4096.
        int scaleY = scrollView.getWidth() * 3;

        OpenGLHelper glh = new OpenGLHelper();
        int maxSize = glh.getMaxTextureSize();

        if (maxSize > 0 && (scaleX > maxSize || scaleY > maxSize)) {
            scaleX = maxSize / 3;
            scaleY = maxSize;
        }

        Drawable d1 = null;
        try {
            d1 = SoodexTools.decodeScaledDrawable(getResources(), R.drawable.dcmap00, scaleX, scaleY, false);
        } catch (OutOfMemoryError oom) {
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, "LOW MEMORY! (HD Disabled)");
            try {
                // After running out of memory, decoding is retried at a quarter of the size. A
                // second failure is handed to the activity's low-memory handling, and the method
                // returns false.
                d1 = SoodexTools.decodeScaledDrawable(getResources(), R.drawable.dcmap00, scaleX / 4, scaleY / 4, false);
            } catch (OutOfMemoryError oom2) {
                SoodexApp.logException(oom2);
                ((MainActivity) getActivity()).handleLowMemory();
                return false;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
            return false;
        }

        ((ImageView) rootView.findViewById(R.id.MapLevels_ivBackgroundImage)).setImageDrawable(d1);
        // Counts as loaded even when this bundled image replaces a failed download, so the levels
        // and the pulse can continue.
        backgroundLoaded = true;

        // True only on the download failure paths, where the user is told that the bundled map is
        // shown.
        if (displayError)
            ((MainActivity) getActivity()).showToast(MainActivity.MsgType.ERROR, getString(R.string.errmsg_mapDownloadFailed));
        return true;
    }

    private void refreshStatusBar() {
        // Updates the status bar without animating the coin count.
        updateStatusBar(false);
    }

    /**
     * Sets a onpredraw listener for the scrollView/LevelContainer when creating the View
     */
    private void attachScrollListener() {

        if (scrollView == null)
            scrollView = rootView.findViewById(R.id.MapLevels_svScroll);

        if (preDrawRegistered) return;  //already registered
        // Defers loadMap until the first pre-draw, when the scroll view has been measured and has
        // a width to scale coordinates from. The listener removes itself first, so each
        // registration triggers at most one load.
        scrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // While detached, the listener stays registered and waits for a later draw.
                if (context == null) return true;
                scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                preDrawRegistered = false;

                mapReady = loadMap(true);

                // If the context was lost during loading, the map screen is closed.
                if (context == null) {
                    try {
                        ((MainActivity) getActivity()).popBackStackIfAny();
                    } catch (Exception e) {
                    }
                }
                return true;
            }
        });
        preDrawRegistered = true;
    }

    /**
     * Displays the DailyChallengeFinished dialog
     */
    private void showChallengeFinished() {

        // Shows the shared overlay with the month-finished panel; its OK button hides both.
        rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_DCF_btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();
                getView().findViewById(R.id.MapLevels_layDailyChallengeFinished).setVisibility(View.GONE);
                rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.GONE);
            }
        });

        ((ImageView) getView().findViewById(R.id.MapLevels_DCF_ivTrophy)).setImageResource(challengeMgr.getTrophyResId(context));


        // Title, trophy and description scale in at 0, 250 and 500 ms.
        Animation ad = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        getView().findViewById(R.id.MapLevels_DCF_tvTitle).startAnimation(ad);

        ad = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        ad.setStartOffset(250);
        getView().findViewById(R.id.MapLevels_DCF_ivTrophy).startAnimation(ad);

        ad = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_scale_up);
        ad.setStartOffset(500);
        getView().findViewById(R.id.MapLevels_DCF_tvDescription).startAnimation(ad);

        konfettiMgr.startParade(2000, 50, KonfettiMgr.ParadeCannons.LEFT_CENTER_RIGHT, 0.2f);
        konfettiMgr.startBurst(2000, 200);
        SoodexApp.getSoundMgr().playSuccess();

        // Made visible after their animations are set up.
        getView().findViewById(R.id.MapLevels_DCF_tvTitle).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_DCF_ivTrophy).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_DCF_tvDescription).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.MapLevels_layDailyChallengeFinished).setVisibility(View.VISIBLE);

    }

    private void showTutorialDialog() {

        // Reuses the difficulty-finished panel: the challenge title replaces the normal title, and
        // a tutorial text replaces the hint icons.
        difficultyDialog = rootView.findViewById(R.id.MapLevels_layDifficultyFinished);
        difficultyDialog.findViewById(R.id.MapLevels_DF_tvTitle).setVisibility(View.GONE);
        difficultyDialog.findViewById(R.id.MapLevels_DF_tvTitleDC).setVisibility(View.VISIBLE);

        ((TextView_Soodex) difficultyDialog.findViewById(R.id.MapLevels_DF_tvDescription)).setText(getString(R.string.GML_tutorialSubtitle));
        ((TextView_Soodex) difficultyDialog.findViewById(R.id.MapLevels_DF_tvHintDisabled)).setText(getString(R.string.GML_tutorialDescription));
        ((ImageView) difficultyDialog.findViewById(R.id.MapLevels_DF_ivTrophy)).setImageResource(challengeMgr.getTrophyResId(context));

        difficultyDialog.findViewById(R.id.MapLevels_DF_btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();

                // The field is cleared when the panel is dismissed, so it is looked up again if
                // needed.
                if (difficultyDialog == null && rootView != null)
                    difficultyDialog = rootView.findViewById(R.id.MapLevels_layDifficultyFinished);

                if (difficultyDialog != null) {
                    difficultyDialog.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_left_out));

                    difficultyDialog.setVisibility(View.GONE);
                    difficultyDialog = null;
                }
                rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.GONE);
                // Removing the flag stops populateLevels from reopening the tutorial.
                SoodexApp.getSpMgr().remove("css.g_DCMLF_001");
                tutorialShown = true;
            }
        });
        rootView.findViewById(R.id.MapLevels_layBaseDialog).setVisibility(View.VISIBLE);
        difficultyDialog.findViewById(R.id.MapLevels_DF_groupHintIcons).setVisibility(View.GONE);
        difficultyDialog.findViewById(R.id.MapLevels_DF_tvHintDisabled).setVisibility(View.VISIBLE);

        difficultyDialog.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ani_left_in));
        difficultyDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the current level animation display
     */
    private void startCurrentLevelPulse() {
        // Does nothing once the view is gone, because it may run from load callbacks after the
        // view has been destroyed.
        if (getView() == null) return;
        try {
            // Shows the map again after loadMap hid it.
            getView().findViewById(R.id.MapLevels_svScroll).setVisibility(View.VISIBLE);
            scheduleScrollAnimation();  //start scroll animation
            setPulseAnimating(true); //playing

            // When the unlocked level is not in the future and has state 1, its button is the
            // target; otherwise the button chosen in populateLevels stays.
            if (unlockedLevel <= challengeMgr.getDateKey() && levelState == 1) {
                currentLevelView = rootView.findViewWithTag("lvlID:" + unlockedLevel);
            }

            if (currentLevelView != null) {
                // Waits for a pre-draw so the button's width and height are known before the pivot
                // is set to its center.
                currentLevelView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (currentLevelView != null) {
                            currentLevelView.getViewTreeObserver().removeOnPreDrawListener(this);

                            currentLevelView.setPivotX(currentLevelView.getWidth() / 2);
                            currentLevelView.setPivotY(currentLevelView.getHeight() / 2);

                            // Scales between full size and 0.8, 1000 ms each way, reversing
                            // forever on both axes together.
                            ObjectAnimator xAnimator = ObjectAnimator.ofFloat(currentLevelView, "scaleX", 0.8f);
                            xAnimator.setDuration(1000);
                            xAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                            xAnimator.setRepeatCount(ObjectAnimator.INFINITE);


                            ObjectAnimator yAnimator = ObjectAnimator.ofFloat(currentLevelView, "scaleY", 0.8f);
                            yAnimator.setDuration(1000);
                            yAnimator.setRepeatMode(ObjectAnimator.REVERSE);
                            yAnimator.setRepeatCount(ObjectAnimator.INFINITE);

                            pulseAnimator = new AnimatorSet();
                            pulseAnimator.playTogether(xAnimator, yAnimator);
                            pulseAnimator.start();
                        }
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Starts or stops the current level animation.
     *
     * @param pulse start the animation(true), stop the animation(false)
     */
    private void setPulseAnimating(boolean pulse) {
        if (pulse) {
            // Restarts the existing pulse, as onResume does, without building a new one.
            if (pulseAnimator != null && !pulseAnimator.isRunning())
                pulseAnimator.start();
        } else {
            // Stopping also cancels the auto-scroll and sets it to null, so
            // scheduleScrollAnimation may start a fresh one later.
            if (scrollAnimator != null) {
                try {
                    scrollAnimator.removeAllListeners();
                    scrollAnimator.cancel();
                } catch (Exception e) {
                }
                scrollAnimator = null;
            }
            try {
                if (pulseAnimator != null && pulseAnimator.isRunning()) {
                    pulseAnimator.end();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Asynchronic scheduler for the scroll animation
     */
    private void scheduleScrollAnimation() {
        // Posted to the view's queue so it runs after the current pass. It is skipped if a scroll
        // animator already exists.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView == null) return;
                if (scrollAnimator == null) {
                    SoodexApp.logDebug("Map", "Starting Animator");
                    startScrollAnimation();
                }
            }
        });
    }

    /**
     * Performs the scroll animation to the current level.
     */
    private void startScrollAnimation() {
        if (rootView == null || scrollView == null || currentLevelView == null) return;
        if (scrollAnimator != null && scrollAnimator.isRunning()) return;

        try {

            final int currentScroll = scrollView.getScrollY();
            final int newScroll;
            try {
                // The button's Y inside the level container is used as the scroll target.
                newScroll = (int) currentLevelView.getY();
            } catch (Exception e) {
                return;
            }

            if (currentScroll == newScroll) return;

            scrollAnimator = new ValueAnimator();
            scrollAnimator.setObjectValues(currentScroll, newScroll);
            // Scrolls from the current offset to the level over 1800 ms.
            scrollAnimator.setDuration(1800);
            scrollAnimator.addUpdateListener(
                    new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            scrollView.setScrollY((Integer) animation.getAnimatedValue());
                        }
                    });
            // Once the scroll ends or is cancelled, the background touch listener is removed; its
            // only job was to cancel this scroll.
            scrollAnimator.addListener(new AnimatorListenerAdapter() {
                                           @Override
                                           public void onAnimationEnd(Animator animator) {
                                               try {
                                                   if (getView() != null)
                                                       getView().findViewById(R.id.MapLevels_ivBackgroundImage).setOnTouchListener(null);
                                               } catch (Exception e) {
                                                   SoodexApp.logException(e);
                                               }
                                           }
                                       }
            );
            scrollAnimator.start();
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Sets the flag that shows the tutorial dialog on the next map load
     */
    public static void requestTutorialOnNextLoad() {
        // populateLevels shows the tutorial while this preference is set.
        SoodexApp.getSpMgr().putBoolean("css.g_DCMLF_001", true);
    }

    /**
     * Sets the listeners for displays and interactions
     */
    private void setupListeners() {
        konfettiMgr = new KonfettiMgr((KonfettiView) rootView.findViewById(R.id.MapLevels_konfettiView));
        rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).popBackStackIfAny();
            }
        });

        // Touching the background cancels the auto-scroll and removes this listener. Returning
        // false lets the touch still reach the scroll view.
        rootView.findViewById(R.id.MapLevels_ivBackgroundImage).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scrollAnimator != null) {
                    SoodexApp.logDebug("Map", "Cancelling Animator");
                    SoodexApp.logDebug("Map", scrollAnimator.isRunning() ? "Running true" : "Running false");
                    try {
                        scrollAnimator.cancel();
                        v.setOnTouchListener(null);
                    } catch (Exception e) {
                        SoodexApp.logDebug("Map", e.getMessage());
                    }
                    scrollAnimator = null;
                }
                return false;
            }
        });

        rootView.findViewById(R.id.MapLevels_statusbar_tvBtnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoodexApp.getSoundMgr().playClickSound();
                showTutorialDialog();
            }
        });

        // A tap on the overlay closes it only when none of the three panels is showing.
        rootView.findViewById(R.id.MapLevels_layBaseDialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rootView != null &&
                        (rootView.findViewById(R.id.MapLevels_layGameFinished).getVisibility() == View.VISIBLE ||
                                rootView.findViewById(R.id.MapLevels_layDailyChallengeFinished).getVisibility() == View.VISIBLE ||
                                rootView.findViewById(R.id.MapLevels_layDifficultyFinished).getVisibility() == View.VISIBLE))
                    return;

                view.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Used inside the populateLevels method
     */
    public class MapLevelDamagedException extends Exception {
        public MapLevelDamagedException(String txt, Throwable cause) {
            super(txt, cause);
        }
    }

    /**
     * Used inside the populateLevels method
     */
    public class LoadgingLevelsException extends Exception {
        public LoadgingLevelsException(String txt, Throwable cause) {
            super(txt, cause);
        }
    }

    public void launchGame() {
        // Starts the game for the unlocked level, through an interstitial ad when the ads manager
        // asks for one. onActivityResult calls it when the tutorial activity does not return OK.
        GameModeMgr.setSavedGameMode(3);
        Intent intent_game = new Intent(context, GameActivity.class);
        intent_game.putExtra("sudoku_id", unlockedLevel);
        intent_game.putExtra("isDC", true);
        intent_game.putExtra("doNotPause", true);
        intent_game.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (AdsMgr.shouldShowInterstitial())
            ((MainActivity) getActivity()).showInterstitialAd(intent_game);
        else {
            startActivity(intent_game);
        }
    }

    public DailyChallengeMgr getChallengeMgr() {
        return challengeMgr;
    }

    //region Constructor

    public DailyChallengeMapLevelsFragment() {
    }
    //endregion

    /**
     * Unlocks the emulated levels one by one on the map
     */
    class EmulationTask extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {

            try {
                // Publishes one level id every 100 ms. An interrupted sleep ends the loop early,
                // and the finished dialog still shows afterwards.
                for (int i = emulationFrom; i < emulationTo; i++) {
                    publishProgress(i);
                    Thread.sleep(100);
                }
            } catch (Exception e) {

            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            try {
                showChallengeFinished();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            try {
                // Finds the button by its id tag. Stars come from emulationStars offset by
                // emulationFrom: with emulationFrom 10, id 12 reads index 2.
                TextView_Soodex tv = (TextView_Soodex) rootView.findViewWithTag("lvlID:" + values[0]);

                if (tv != null) {
                    tv.setEnabled(true);
                    tv.setTextColor(Color.WHITE);
                    tv.setBackgroundResource(MapLevelsFragment.getLevelBackground(3, emulationStars[values[0] - emulationFrom]));
                }
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads the map in the current map object
     *
     * @param scrollToTop true --> scrolls to the top of the map<br>false --> scrolls to the bottom of the map
     * @return false if the map could not be loaded yet
     */
    public boolean loadMap(boolean scrollToTop) {

        // While a load is running, another call returns true without doing anything.
        if (loading) return true;
        else loading = true;

        mapReady = false;
        backgroundLoaded = false;
        levelsLoaded = false;
        backgroundFailed = false;

        if (getView() != null) {
            // The map stays hidden until startCurrentLevelPulse shows it.
            getView().findViewById(R.id.MapLevels_svScroll).setVisibility(View.INVISIBLE);
        }

        if (challengeMgr == null) {
            loading = false;
            return false;
        }

        // Before layout, the width is 0, so the load is deferred to the pre-draw listener and the
        // method returns false.
        if (scrollView == null || scrollView.getWidth() == 0) {
            attachScrollListener();
            loading = false;
            return false;
        }
        scale = (float) scrollView.getWidth() / 400;

        // January uses only the bundled image, so both loads finish synchronously here.
        if (challengeMgr.getMonth() == 1) { //January
            loadBackgroundImage(false);
            backgroundLoaded = true;
            backgroundFailed = false;
            SoodexApp.getSpMgr().putBoolean("sp24b", false);
            refreshMap();

            if (levelsLoaded && backgroundLoaded) {
                startCurrentLevelPulse();
            }
        } else {
            try {
                //Load the background
                String imageUrl = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.DC_MAP), PageMgr.getMapName(challengeMgr.getMonth()));
                GlideApp.with(this).load(imageUrl).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Download failed: the bundled image is shown with an error toast, and the
                        // map is rebuilt on the UI thread because Glide callbacks may come from
                        // another thread. Returning true tells Glide the failure is handled.
                        SoodexApp.logDebug("MapDownloader Failed", e.getMessage());
                        backgroundFailed = true;
                        SoodexApp.getSpMgr().putBoolean("sp24b", true);
                        loadBackgroundImage(true);

                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshMap();

                                if (levelsLoaded && backgroundLoaded) {
                                    startCurrentLevelPulse();
                                }
                            }
                        });
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide still put the image into the ImageView.
                        backgroundLoaded = true;
                        backgroundFailed = false;
                        SoodexApp.getSpMgr().putBoolean("sp24b", false);

                        ((MainActivity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshMap();

                                if (levelsLoaded && backgroundLoaded) {
                                    startCurrentLevelPulse();
                                }
                            }
                        });


                        return false;
                    }
                }).into((ImageView) rootView.findViewById(R.id.MapLevels_ivBackgroundImage));
            } catch (Exception e) {
                // If the Glide request itself throws, the same bundled fallback is run directly.
                SoodexApp.reportException(e, "Failed glide");
                backgroundFailed = true;
                SoodexApp.getSpMgr().putBoolean("sp24b", true);
                loadBackgroundImage(true);

                refreshMap();

                if (levelsLoaded && backgroundLoaded) {
                    startCurrentLevelPulse();
                }
            }
        }

        // Sets the initial scroll position; the later auto-scroll moves on from here.
        if (scrollToTop) {
            scrollView.setScrollY(0);
        } else {
            scrollView.setScrollY(scrollView.getHeight());
        }

        // loading is cleared only when a context exists.
        if (context == null)
            return false;
        else loading = false;
        return true;
    }

    //region Statusbar management

    /**
     * Sets the month and displays the shop coins and stars
     *
     * @param performAnimation displays coin increase animation
     */
    public void updateStatusBar(boolean performAnimation) {
        int stars = 0;
        try {
            if (!customDate) {
                stars = UserMgr.loadDcProgressCache()[2].charAt(0);
            } else {
                // For a past month, the star count comes from the saved custom totals at index 1.
                stars = UserMgr.getCustomChallengeStars(challengeMgr.getYear(), challengeMgr.getMonth())[1];
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        if (challengeMgr == null) {
            initChallengeMgr();
        }
        int mon;
        try {
            mon = challengeMgr.getMonth();
        } catch (Exception e) {
            // Calendar months start at 0, so 1 is added to match the 1-based month used elsewhere.
            mon = 1+Calendar.getInstance().get(Calendar.MONTH);
        }
        int textColor = getResources().getColor(PageMgr.getTextColor(mon), null);

        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setTextColor(textColor);
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvDifficulty)).setTextColor(textColor);
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars)).setTextColor(textColor);
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_statusbar_tvBtnHelp)).setTextColor(textColor);

        // Light month themes drop the text shadows; dark ones use a 2 px shadow.
        if (PageMgr.isLightTheme(mon)) {
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setShadowLayer(0, 0, 0, 0);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvDifficulty)).setShadowLayer(0, 0, 0, 0);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars)).setShadowLayer(0, 0, 0, 0);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_statusbar_tvBtnHelp)).setShadowLayer(0, 0, 0, 0);

        } else {

            int shadowColor = getResources().getColor(R.color.sdx_text_gametitle_shadow, null);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setShadowLayer(2, 2, 2, shadowColor);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvDifficulty)).setShadowLayer(2, 2, 2, shadowColor);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars)).setShadowLayer(2, 2, 2, shadowColor);
            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_statusbar_tvBtnHelp)).setShadowLayer(2, 2, 2, shadowColor);
        }

        ((ImageView) rootView.findViewById(R.id.MapLevels_statusbar_ivBtnBack)).setImageResource(PageMgr.getBackIcon(mon));
        rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setBackgroundResource(PageMgr.getBackButtonBackground(mon));
        rootView.findViewById(R.id.MapLevels_statusbar_layData).setBackgroundResource(PageMgr.getStatusBarBackground(mon));
        rootView.findViewById(R.id.MapLevels_statusbar_tvBtnHelp).setBackgroundResource(PageMgr.getHelpButtonBackground(mon));
        rootView.findViewById(R.id.MapLevels_statusbar_layBtnHelp).setVisibility(View.VISIBLE);

        // Hidden until the month name below has been set.
        rootView.findViewById(R.id.MapLevels_tvDifficulty).setVisibility(View.INVISIBLE);
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars)).setText(String.valueOf(stars));

        if (performAnimation) {
            int curCoins = 0;
            // In unlimited mode the coin count is the label's text. Otherwise the count is kept in
            // the label's tag, and the text shows it against the coin limit.
            if (CoinMgr.isUnlimited())
                curCoins = Integer.valueOf(((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).getText().toString());
            else
                curCoins = Integer.valueOf(((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).getTag().toString());
            int nextCoins = UserMgr.getCoins();
            if (nextCoins < 0)
                nextCoins = 0;

            // Counts from the shown value to the current coins over baseDelay (600 ms), with
            // negative balances shown as 0.
            ValueAnimator va = new ValueAnimator();
            va.setObjectValues(curCoins, nextCoins);      //interpolator
            va.setDuration(baseDelay);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    try {
                        if (CoinMgr.isUnlimited())
                            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setText(valueAnimator.getAnimatedValue().toString());
                        else {
                            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setTag(valueAnimator.getAnimatedValue().toString());
                            ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setText(String.format(getString(R.string.sdx_currentCoins_totalCoins), Integer.valueOf(valueAnimator.getAnimatedValue().toString()), CoinMgr.getCoinLimit(UserMgr.isSubscribed())));
                        }
                    } catch (Exception e) {
                        if (valueAnimator != null) {
                            valueAnimator.removeAllUpdateListeners();
                            valueAnimator.end();
                        }
                    }
                }
            });
            va.start();
        } else {
            if (CoinMgr.isUnlimited())
                ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setText(String.valueOf(UserMgr.getCoins()));
            else {
                ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setTag(String.valueOf(UserMgr.getCoins()));
                ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setText(String.format(getString(R.string.sdx_currentCoins_totalCoins), UserMgr.getCoins(), CoinMgr.getCoinLimit(UserMgr.isSubscribed())));
            }
        }

        try {
            if (challengeMgr == null) {
                initChallengeMgr();
            }
            // The month name comes from the string resource sdx_month<n>. Past months shorten it
            // to three letters plus "." and add the year, so "September" becomes "Sep. 2021".
            String dif = getString(context.getResources().getIdentifier("sdx_month" + challengeMgr.getMonth(), "string", SoodexApp.getAppPackage()));
            if (customDate) {
                if (dif.length() > 3) {
                    dif = dif.substring(0, 3) + ".";
                }

                dif = dif + " " + challengeMgr.getYear();
            }
            TextView_Soodex tv = (TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvDifficulty);
            if (dif != null && dif.length() > 0 && tv != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(dif);
                tv.setLines(2);
            }

        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    //endregion

    //region Interaction

    /**
     * Sets up a custom DailyChallenge map for the specified date.
     *
     * @param year      year of the custom map
     * @param month     month of the custom map
     * @param yearMonth year and month as yyyyMM
     */
    public void setCustomDate(int year, int month, int yearMonth) {
        // Takes effect the next time initChallengeMgr runs, which onCreate does.
        customDate = true;

        customYear = year;
        customMonth = month;
        customYearMonth = yearMonth;
    }
    //endregion

    /**
     * Displays a countdown timer to the end of the day
     */

    private class countdownTimerRunnable implements Runnable {
        /**
         * True while no tick is scheduled; startCountdown posts a tick only in that state.
         */
        private boolean idle = true;

        public void start() {
            idle = false;
        }

        public void stop() {
            idle = true;
        }

        @Override
        public void run() {
            try {

                if (!idle && countdownView != null) {
                    // Each tick shows the remaining time, subtracts one second and schedules the
                    // next tick one second later.
                    if (countdownMillis > 0) {
                        countdownView.setText(SoodexTools.formatTime(countdownMillis / 1000, null));
                        countdownMillis = countdownMillis - 1000;
                        handler.postDelayed(this, 1000);
                    } else {
                        // At zero, the clock offset is recalculated and the map is rebuilt, which
                        // adds a fresh countdown label for the new day.
                        countdownView.setText(getString(R.string.errmsg_synchronize));
                        try {
                            SoodexApp.getDailyChallengeMgr().syncWithClock();   //recalculate time difference
                            refreshMap();
                        } catch (Exception e) {
                            SoodexApp.logException(e);
                        }
                        idle = true;
                    }
                } else {
                    idle = false;
                }

            } catch (Exception e) {
                SoodexApp.logException(e);
                idle = true;
            }
        }
    }

    public void startCountdown() {
        // Always resets the remaining time from the clock, but posts only when idle, so repeated
        // calls do not add a second tick.
        countdownMillis = DailyChallengeMgr.getMillisUntilNextDay();
        if (countdownRunnable.idle) {
            countdownRunnable.start();
            handler.post(countdownRunnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the tutorial activity: an OK result in 0..2 is stored, and any non-OK result
        // starts the game.
        if (requestCode == 9500) {
            if (resultCode == Activity.RESULT_OK) {
                int n = data.getIntExtra("css.g_TA_res", 0);
                if (n >= 0 && n < 3) {
                    UserMgr.setTutorialResult(1, n, true);
                }
            } else {
                launchGame();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        // Restores the custom month; any nonzero value marks the map as a past month.
        if (savedInstanceState != null) {
            tutorialShown = savedInstanceState.getBoolean("tutorialShown");
            customYearMonth = savedInstanceState.getInt("customYearMonth", 0);
            customYear = savedInstanceState.getInt("customYear", 0);
            customMonth = savedInstanceState.getInt("customMonth", 0);
            if ((customYearMonth + customYear + customMonth) > 0) customDate = true;
        }
        initChallengeMgr();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            if (challengeMgr == null) {
                initChallengeMgr();
            }

            // Inflates the layout with the month's theme. If that fails, the plain inflater is
            // used.
            Context c = new ContextThemeWrapper(getActivity(), PageMgr.getTheme(challengeMgr.getMonth()));
            LayoutInflater themeInflater = getActivity().getLayoutInflater().cloneInContext(c);
            rootView = themeInflater.inflate(R.layout.fragment_map_levels, container, false);

        } catch (Exception Ex) {
            rootView = inflater.inflate(R.layout.fragment_map_levels, container, false);
        }

        // Runs full screen with a transparent window background.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        refreshStatusBar();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Releases the map's drawables and asks for garbage collection, since the background
            // bitmap can be large.
            SoodexTools.unbindDrawables(getView().findViewById(R.id.MapLevels_rootView));
        } catch (Exception e) {

        } finally {
            System.gc();
        }
    }

    @Override
    public void onPause() {
        // Stops the pulse, the scroll and the countdown, and drops the countdown label so no tick
        // touches a paused view.
        setPulseAnimating(false);
        super.onPause();

        if (countdownRunnable != null && !countdownRunnable.idle) {
            countdownRunnable.stop();
            handler.removeCallbacks(countdownRunnable);
            countdownView = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SoodexApp.getSoundMgr().playMusic(1);
        // The sp26 flag forces a reload on resume and is removed once it has been used.
        if (SoodexApp.initSpMgr(context).getBoolean("sp26", false)) {
            SoodexApp.initSpMgr(context).remove("sp26");
            mapReady = loadMap(true);
        }

        if (SoodexApp.getSpMgr() == null)
            SoodexApp.initSpMgr(context);
        if (UserMgr.getAidCode() != null) {
            if (UserMgr.getPendingRewards()[0] > 0) {
                ((MainActivity) getActivity()).checkPendingMessages();
            } else if (UserMgr.getPendingNotifications() != 0) {
                ((MainActivity) getActivity()).checkPendingMessages();
            }
        }

        if (mapReady)
            setPulseAnimating(true);
        if (UserMgr.isUpdateRequired()) {
            ((MainActivity) getActivity()).showUpdateDialog();
        }

        // Finds the countdown label again after a pause and restarts its ticking.
        countdownView = rootView.findViewWithTag(countdownTag);
        if (countdownView != null) startCountdown();


    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("tutorialShown", tutorialShown);
        // The custom month is saved only when one is shown, so a restore with all zeros keeps the
        // current month.
        if (customDate) {
            outState.putInt("customYearMonth", customYearMonth);
            outState.putInt("customYear", customYear);
            outState.putInt("customMonth", customMonth);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation, the view usually has no width yet, so this call goes through the
        // pre-draw path.
        mapReady = loadMap(true);
        setupListeners();
    }
}
