package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

import java.util.Arrays;
import java.util.Locale;

/**
 * Map pages: 25 levels to a page; the daily challenge has one page a month. Snow months
 * (December to February) have a light map with dark text, the others a dark map with light text.
 */
public class PageMgr {

    private static final int LEVELS_PER_PAGE = 25;
    private static final int DEFAULT_TOTAL_LEVELS = 1200;

    /** The number of map levels; remote config ("fbc_003") only raises it. */
    public static int getTotalLevels() {
        return SoodexApp.getSpMgr().getInt("fbc_003", DEFAULT_TOTAL_LEVELS);
    }

    /** 0-based. */
    public static int getPageForLevel(int level) {
        return (level - 1) / LEVELS_PER_PAGE;
    }

    /** The map page of each level of a group of 25 (group 1 = levels 1-25). */
    public static int[] getPageGroup(int group) {
        int[] pages = new int[LEVELS_PER_PAGE];
        Arrays.fill(pages, group);
        return pages;
    }

    /** The map page of each day of a month. */
    public static int[] getMonthPages(int month) {
        int[] pages = new int[31];
        Arrays.fill(pages, month);
        return pages;
    }

    /** The page of the player's current level, 1-based. */
    public static int getFirstPage() {
        return getPageForLevel(UserMgr.getCurrentLevel()) + 1;
    }

    public static int getLastPage() {
        return getPageForLevel(getTotalLevels()) + 1;
    }

    /** The daily challenge map page of a month. */
    public static int getPage(int month) {
        return month;
    }

    /** Fills the map image URLs. */
    public static String getMapName(int page) {
        return String.format(Locale.ROOT, "%03d", page);
    }

    /** x,y of each day's button (day 1 first), on a map 400 units wide, winding down in rows of four. */
    public static float[] getLevelCoordinates(int month, boolean fallbackImage) {
        float[] coordinates = new float[31 * 2];
        for (int day = 0; day < 31; day++) {
            int row = day / 4;
            int column = row % 2 == 0 ? day % 4 : 3 - day % 4;
            coordinates[day * 2] = 70 + column * 90;
            coordinates[day * 2 + 1] = 80 + row * 85;
        }
        return coordinates;
    }

    public static boolean isLightTheme(int month) {
        return month == 12 || month == 1 || month == 2;
    }

    public static int getTheme(int month) {
        return isLightTheme(month) ? R.style.page_theme_light : R.style.page_theme_dark;
    }

    public static int getTextColor(int month) {
        return isLightTheme(month) ? R.color.page_text_light : R.color.page_text_dark;
    }

    public static int getBackIcon(int month) {
        return isLightTheme(month) ? R.drawable.page_back_icon_light : R.drawable.page_back_icon_dark;
    }

    public static int getBackButtonBackground(int month) {
        return isLightTheme(month) ? R.drawable.page_button_light : R.drawable.page_button_dark;
    }

    public static int getStatusBarBackground(int month) {
        return isLightTheme(month) ? R.drawable.page_statusbar_light : R.drawable.page_statusbar_dark;
    }

    public static int getHelpButtonBackground(int month) {
        return getBackButtonBackground(month);
    }

    public static int getDefaultThemeId() {
        return ThemeMgr.ST_VALLEY;
    }
}
