/*
 * Builds one page of the level map and keeps it in step with the player's progress. onCreate reads
 * the current level and turns it into a 1-based page number. onViewCreated fills the status bar
 * and the background picture, then posts populateLevels so the buttons are placed only once the
 * scroll view has a width. populateLevels reads the page's stars from the database, lays out up to
 * 25 buttons at PageMgr's coordinates and sums the stars of the unlocked ones. onResume repeats
 * these steps when the "sp26" flag is set and removes the flag, so one flag causes one redraw.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.AdsMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.utils.GlideApp;
import com.valtetor.sudoku2.R;

import java.util.Locale;

/**
 * The level map: the page of 25 levels that holds the player's current level, each level with its
 * stars. A tap on the current level starts it in GameActivity; a played level opens its data.
 */
public class MapLevelsFragment extends Fragment {

    /**
     * Also the stride between pages: page p starts at level (p - 1) * 25 + 1, so page 3 holds
     * levels 51 to 75, and the star array and coordinate pairs are indexed 0 to 24 within a page.
     */
    private static final int LEVELS_PER_PAGE = 25;

    private Context context;
    private View rootView;
    private ScrollView scrollView;

    /**
     * 1-based, as PageMgr numbers the map images.
     */
    private int page;
    /**
     * Read from UserMgr in onCreate and again in onResume after the flag; buttons up to and
     * including this level are unlocked, and only this one starts a game when tapped.
     */
    private int currentLevel;

    /**
     * Only unlocked buttons get this listener, and each carries its level id as an Integer tag set
     * in populateLevels, which the cast below relies on.
     */
    private View.OnClickListener levelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            SoodexApp.getSoundMgr().playClickSound();
            int levelId = (Integer) view.getTag();
            GameModeMgr.setSavedGameMode(1);
            // The current level launches straight away; an earlier, already played level opens
            // LevelDataDialog through MainActivity instead.
            if (levelId == currentLevel) {
                launchGame(levelId);
            } else {
                ((MainActivity) getActivity()).showDialogFragment(LevelDataDialog.newInstance(levelId, levelId, false), "css.g_LDD", true);
            }
        }
    };

    /**
     * The button drawable of a daily challenge level with 0 to 3 stars.
     */
    public static int getStarsBackground(int stars) {
        // Any count outside 1 to 3, including 0 or a negative value, falls to the empty-star
        // drawable.
        switch (stars) {
            case 1:
                return R.drawable.btn_level_dc_1star;
            case 2:
                return R.drawable.btn_level_dc_2star;
            case 3:
                return R.drawable.btn_level_dc_3star;
            default:
                return R.drawable.btn_level_dc_0star;
        }
    }

    /**
     * The button drawable of a level with 0 to 3 stars in game mode kind: 3 for the daily
     * challenge, any other mode for the level map.
     */
    public static int getLevelBackground(int kind, int stars) {
        // Kind 3 reuses the daily-challenge set; populateLevels always passes 1, so the map gets
        // the btn_level set below.
        if (kind == 3) {
            return getStarsBackground(stars);
        }
        switch (stars) {
            case 1:
                return R.drawable.btn_level_1star;
            case 2:
                return R.drawable.btn_level_2star;
            case 3:
                return R.drawable.btn_level_3star;
            default:
                return R.drawable.btn_level_0star;
        }
    }

    /**
     * When AdsMgr asks for an interstitial, the intent is handed to MainActivity's
     * showInterstitialAd instead of being started here.
     */
    private void launchGame(int levelId) {
        Intent intent = new Intent(context, GameActivity.class);
        // "sudoku_id" carries the level id, the same number shown on the button.
        intent.putExtra("sudoku_id", levelId);
        intent.putExtra("doNotPause", true);
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing GameActivity in the task has the activities
        // above it closed and receives the intent, rather than a second one stacking up.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (AdsMgr.shouldShowInterstitial()) {
            ((MainActivity) getActivity()).showInterstitialAd(intent);
        } else {
            startActivity(intent);
        }
    }

    /**
     * The stars of each level of the page, read from the level table (encrypted in fld14).
     */
    private int[] loadStars(int firstLevel) {
        // Levels with no row, a null fld14, or a value that fails to decrypt or parse keep 0
        // stars, since Java zero-fills the array.
        int[] stars = new int[LEVELS_PER_PAGE];
        Cursor cursor = null;
        try {
            // The id range matches the page exactly, so cursor.getInt(0) - firstLevel is always 0
            // to 24; for firstLevel 51, rows 51 to 75 fill slots 0 to 24.
            cursor = DBManager.getInstance().rawQuery("SELECT _id,fld14 FROM tbl1 WHERE _id >= " + firstLevel +
                    " AND _id < " + (firstLevel + LEVELS_PER_PAGE));
            while (cursor.moveToNext()) {
                if (!cursor.isNull(1)) {
                    // Caught per row, so one bad value is logged and the rest of the page still
                    // loads.
                    try {
                        stars[cursor.getInt(0) - firstLevel] = Integer.parseInt(SoodexCrypt.decrypt(SoodexApp.getAppHash(), cursor.getString(1)));
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                    }
                }
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        } finally {
            // Closed in finally so the cursor is released on both success and failure.
            if (cursor != null) cursor.close();
        }
        return stars;
    }

    /**
     * Places the level buttons on the map; needs the scroll view's width.
     */
    private void populateLevels() {
        // Level coordinates use a 400-unit-wide reference.
        float scale = (float) scrollView.getWidth() / 400;
        // Buttons are 70 reference units across; an 800-pixel-wide scroll view gives scale 2 and
        // 140-pixel buttons.
        int size = (int) (70 * scale);
        // The coordinates come as x, y pairs per level, so slot i reads indexes 2i and 2i + 1.
        float[] pageCoord = PageMgr.getLevelCoordinates(page, false);
        int firstLevel = (page - 1) * LEVELS_PER_PAGE + 1;
        int[] stars = loadStars(firstLevel);
        int totalStars = 0;

        FrameLayout container = rootView.findViewById(R.id.MapLevels_flLevelContainer);
        // Cleared first because onResume may populate the same container again.
        container.removeAllViews();
        // The last page may hold fewer than 25 levels: the loop stops at PageMgr's total and
        // leaves the remaining positions empty.
        for (int i = 0; i < LEVELS_PER_PAGE && firstLevel + i <= PageMgr.getTotalLevels(); i++) {
            int levelId = firstLevel + i;
            TextView_Soodex iv = new TextView_Soodex(context, (String) null);
            iv.setLayoutParams(new ViewGroup.LayoutParams(size, size));
            iv.setGravity(Gravity.CENTER);
            iv.setTextColor(Color.WHITE);
            iv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            iv.setText(String.valueOf(levelId));
            iv.setTag(levelId);
            if (levelId <= currentLevel) {
                iv.setBackgroundResource(getLevelBackground(1, stars[i]));
                iv.setOnClickListener(levelClickListener);
                // Only unlocked levels add to the total shown in MapLevels_tvStars.
                totalStars += stars[i];
            } else {
                // Levels after the current one stay locked.
                iv.setBackgroundResource(R.drawable.btn_level_dc_0star);
                iv.setEnabled(false);
            }
            container.addView(iv);
            // The coordinates give the button's centre, so half the size is subtracted: with scale
            // 2, size 140 and x 100, the left edge lands at 200 - 70 = 130.
            iv.setX(pageCoord[i * 2] * scale - size / 2.0f);
            iv.setY(pageCoord[i * 2 + 1] * scale - size / 2.0f);
        }
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvStars)).setText(String.valueOf(totalStars));
    }

    private void loadBackgroundImage() {
        try {
            // The URL is a format template from SoodexApp filled with the page's map name;
            // Locale.ROOT keeps the formatting independent of the device language.
            String imageUrl = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.MAP), PageMgr.getMapName(page));
            GlideApp.with(this).load(imageUrl).into((ImageView) rootView.findViewById(R.id.MapLevels_ivBackgroundImage));
        } catch (Exception e) {
            SoodexApp.reportException(e, "Failed glide");
        }
    }

    private void updateStatusBar() {
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvCoins)).setText(String.valueOf(UserMgr.getCoins()));
        ((TextView_Soodex) rootView.findViewById(R.id.MapLevels_tvDifficulty)).setText(UserMgr.getCurrentLevelName(context));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for populateLevels, launchGame and the preference calls; the posted runnable checks
        // that it is set before drawing.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        currentLevel = UserMgr.getCurrentLevel();
        // PageMgr's page index is turned into the 1-based page number this class uses.
        page = PageMgr.getPageForLevel(currentLevel) + 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_levels, container, false);
        // Fullscreen mode and a transparent background are set on the hosting activity's window,
        // not on this view.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        scrollView = rootView.findViewById(R.id.MapLevels_svScroll);
        rootView.findViewById(R.id.MapLevels_statusbar_layBtnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                ((MainActivity) getActivity()).popBackStackIfAny();
            }
        });
        updateStatusBar();
        loadBackgroundImage();
        // The buttons are placed once the scroll view has its width.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after onDestroyView has dropped rootView; in that case
                // nothing is drawn.
                if (rootView != null && context != null) {
                    populateLevels();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SoodexApp.getSoundMgr().playMusic(1);
        // A finished level sets the flag; the map is drawn again with the next level open.
        if (SoodexApp.initSpMgr(context).getBoolean("sp26", false)) {
            // Removed before redrawing so the next resume does not redraw again.
            SoodexApp.initSpMgr(context).remove("sp26");
            currentLevel = UserMgr.getCurrentLevel();
            page = PageMgr.getPageForLevel(currentLevel) + 1;
            updateStatusBar();
            loadBackgroundImage();
            // If the scroll view has no width yet, the runnable posted in onViewCreated will draw
            // the page, and drawing here would give a zero scale.
            if (scrollView.getWidth() > 0) populateLevels();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled so a late posted runnable sees that the view is gone.
        rootView = null;
    }
}
