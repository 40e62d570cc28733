package com.valtetor.sudoku.managers;

import android.content.Context;
import android.text.format.DateUtils;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

import java.util.Random;

/**
 * Persists the theme mode, the selected theme id and the last change time. Loaded settings are
 * cached in themeSettings.
 */
public class ThemeMgr {

    private final static String THM_001 = "css.m_ThM_001";
    private final static String THM_002 = "css.m_ThM_002";
    private final static String THM_003 = "css.m_ThM_003";
    private final static String THM_004 = "css.m_ThM_004";

    //0 = classic, 1 = animated, 2 = animated dynamic
    public final static byte CLASSIC = 0;
    public final static byte ANIMATED = 1;
    public final static byte ANIMATED_DYNAMIC = 2;

    //0 = classic, 1 = valley, 2 = desert, 3 = snow, 4 = water, 5 = volcano, 6 = dark
    public final static byte ST_CLASSIC = 0;
    public final static byte ST_VALLEY = 1;
    public final static byte ST_DESERT = 2;
    public final static byte ST_SNOW = 3;
    public final static byte ST_WATER = 4;
    public final static byte ST_VOLCANO = 5;
    public final static byte ST_DARK = 6;

    /**
     * -1 fails both validity checks, so the first call to loadThemeSettings always reads from
     * preferences.
     */
    private static final int UNINITIALIZED = -1;

    private static int[] themeSettings = {UNINITIALIZED, UNINITIALIZED};

    /**
     * Preferences are read only while the cache holds an invalid mode or id; later calls return
     * the cached values. The returned array is the cache itself, so writes to it change what later
     * calls return.
     */
    public static int[] loadThemeSettings() {

        if(!isValidThemeMode(themeSettings[0]) || !isValidThemeId(themeSettings[1])) {

            //load theme mode from shared preferences
            themeSettings[0] = SoodexApp.getSpMgr().getInt(THM_001, CLASSIC);

            //load theme id based on the theme setting
            switch(themeSettings[0]) {
                case CLASSIC:
                    themeSettings[1] = ST_CLASSIC;
                    break;
                case ANIMATED:
                    themeSettings[1] = SoodexApp.getSpMgr().getInt(THM_004, ST_VALLEY);
                    break;
                case ANIMATED_DYNAMIC:
                    //load the currently selected theme
                    themeSettings[1] = SoodexApp.getSpMgr().getInt(THM_002, ST_VALLEY);

                    //If the user is not subscribed/premium and the theme is currently not unlocked
                    //reset to the classic theme.
                    if(!UserMgr.isSubscribed() || !UserMgr.isPremium()) {
                        if(!isThemeUnlocked(themeSettings[0], themeSettings[1])) {
                            //reset theme setting to classic
                            saveThemeSettings(CLASSIC, ST_CLASSIC); //resets ST as well
                            themeSettings[0] = CLASSIC;
                            // The cache takes the page default id rather than the ST_CLASSIC just
                            // stored, so the cache and the preferences can differ until the next
                            // save.
                            themeSettings[1] = PageMgr.getDefaultThemeId();
                        } else {
                            //otherwise return the currently selected theme setting
                            themeSettings[1] = SoodexApp.getSpMgr().getInt(THM_002, ST_VALLEY);
                        }
                    }

                    break;
            }
        }

        return themeSettings;

    }

    /**
     * A missing timestamp defaults to 0, the epoch, which is never today. Any exception is logged
     * and counts as not today.
     */
    private static boolean isLastChangeToday() {
        try {
            long lastChangeTime = SoodexApp.getSpMgr().getLong(THM_003, 0L);
            return DateUtils.isToday(lastChangeTime);
        } catch(Exception ex) {
            SoodexApp.logException(ex);
        }
        return false;
    }

    /**
     * Only ANIMATED_DYNAMIC mode checks the theme id. Volcano has no case, so it stays locked
     * unless the user is subscribed or premium.
     */
    public static boolean isThemeUnlocked(int tm, int st) {
        //classic or animated theme is always unlocked
        if(tm == CLASSIC || tm == ANIMATED) {
            return true;
        }

        //classic and valley are always unlocked
        //desert, snow and water unlock by level or when the last change was today
        //dark is only available when the last change was today
        //subscribed or premium users have every theme unlocked
        if(!UserMgr.isSubscribed() && !UserMgr.isPremium()) {
            switch (st) {
                case ST_CLASSIC:
                case ST_VALLEY:
                    return true;
                case ST_DESERT:
                    // Needs level 26 or higher, since the check is strictly greater than 25.
                    if (UserMgr.getCurrentLevel() > 25 || isLastChangeToday()) {
                        return true;
                    }
                case ST_SNOW:
                    if (UserMgr.getCurrentLevel() > 50 || isLastChangeToday()) {
                        return true;
                    }
                case ST_WATER:
                    if (UserMgr.getCurrentLevel() > 75 || isLastChangeToday()) {
                        return true;
                    }
                case ST_DARK:
                    return isLastChangeToday();
            }
            return false;
        }
        return true;
    }

    private static boolean isValidThemeMode(int tm) {
        return (tm == CLASSIC || tm == ANIMATED || tm == ANIMATED_DYNAMIC);
    }

    private static boolean isValidThemeId(int st) {
        return (st >= ST_CLASSIC && st <= ST_DARK);
    }

    /**
     * An invalid mode writes nothing. Non-dynamic modes always store ST_CLASSIC as the id, because
     * the animated id is kept separately under THM_004.
     */
    public static void saveThemeSettings(int tm, int st) {

        //only save valid theme settings
        if(isValidThemeMode(tm)) {
            //if the theme mode is setup to show a dynamic theme, check the theme id
            if(tm == ANIMATED_DYNAMIC) {
                // An out-of-range dynamic id drops the mode back to CLASSIC instead of storing a
                // bad id.
                if(!isValidThemeId(st)) {
                    tm = CLASSIC;
                    st = ST_CLASSIC;
                }
            } else {
                st = ST_CLASSIC;
            }

            SoodexApp.getSpMgr().putInt(THM_001, tm);
            SoodexApp.getSpMgr().putInt(THM_002, st);

            themeSettings[0] = tm;
            themeSettings[1] = st;

        }

    }

    public static void rotateRandomTheme() {

        int[] tPrefs = loadThemeSettings();

        //Take the currently chosen theme and change to a random one
        if(tPrefs[0] == ANIMATED) {

            int previousTheme = SoodexApp.getSpMgr().getInt(THM_004, ThemeMgr.ST_VALLEY);
            int currentTheme = previousTheme;
            int themeChangeAttempts = 0;

            // Makes at most 10 draws to get an id that differs from the previous one. If all 10
            // match, the previous id is kept.
            while(currentTheme == previousTheme && themeChangeAttempts < 10) {
                // The bound is exclusive, so this yields ids 0 to 5 and never picks ST_DARK.
                currentTheme = new Random().nextInt(ST_DARK);
                themeChangeAttempts++;
            }

            //Save the chosen theme
            SoodexApp.getSpMgr().putInt(THM_004, currentTheme);

            SoodexApp.logDebug("THEME", "New Theme id: " + currentTheme);
        }

    }

    public static void applyTheme(Context context, int defaultTheme) {

        //load local theme setting and theme id
        int[] tPrefs = loadThemeSettings();

        // CLASSIC uses the caller's default, ANIMATED uses the rotated id, and ANIMATED_DYNAMIC
        // keeps the loaded id.
        switch(tPrefs[0]) {
            case CLASSIC:
                tPrefs[1] = defaultTheme;
                break;
            case ANIMATED:
                tPrefs[1] = SoodexApp.getSpMgr().getInt(THM_004, ST_VALLEY);
                break;
        }

        //apply the theme based on theme id
        switch(tPrefs[1]) {
            case ST_CLASSIC:
                context.setTheme(R.style.Theme_Classic);
                break;
            case ST_VALLEY:
                context.setTheme(R.style.Theme_Valley);
                break;
            case ST_DESERT:
                context.setTheme(R.style.Theme_Desert);
                break;
            case ST_SNOW:
                context.setTheme(R.style.Theme_Snow);
                break;
            case ST_WATER:
                context.setTheme(R.style.Theme_Water);
                break;
            case ST_VOLCANO:
                context.setTheme(R.style.Theme_Volcano);
                break;
            case ST_DARK:
                context.setTheme(R.style.Theme_Dark);
                break;
            // Any unknown id falls back to the classic style.
            default:
                context.setTheme(R.style.Theme_Classic);
                break;
        }
    }

    public static void saveLastChangeTime() {
        SoodexApp.getSpMgr().putLong(THM_003, System.currentTimeMillis());
    }
}
