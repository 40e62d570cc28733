package com.valtetor.sudoku.managers;

import android.content.Context;
import android.content.res.Configuration;

import com.valtetor.sudoku.SoodexApp;

import java.util.Locale;

/**
 * The languages the app offers and the player's choice, kept under "sp9". Codes longer than two
 * characters are "ll_CC".
 */
public class LanguageMgr {

    /** The languages this build holds translations for (res/values-<code>). */
    private static final String[] languageCodes = {"de", "es", "fr", "en"};

    /** Native names by index; index 3 is the default, always installed. */
    public static final String[] languageNames = {"Deutsch", "Español", "Français", "English"};

    public static final int languageCount = languageCodes.length;

    private static final int DEFAULT_LANGUAGE = 3;
    private static final String SAVED_LANGUAGE = "sp9";
    private static final String SETUP_DIALOG = "sp_lng001";

    /** Read before SoodexApp is set up too (attachBaseContext). */
    private static SPMgr prefs(Context context) {
        return context != null ? new SPMgr(context) : SoodexApp.getSpMgr();
    }

    public static String getLanguageCode(int index) {
        return languageCodes[index];
    }

    /** The chosen language, or the default before any was chosen. */
    public static String getLanguageCode(Context context) {
        String code = prefs(context).getString(SAVED_LANGUAGE, null);
        return code != null ? code : languageCodes[DEFAULT_LANGUAGE];
    }

    public static int getLanguageId(Context context) {
        String code = getLanguageCode(context);
        for (int i = 0; i < languageCount; i++) {
            if (languageCodes[i].equalsIgnoreCase(code)) return i;
        }
        return DEFAULT_LANGUAGE;
    }

    public static Locale getLocale(Context context) {
        String code = getLanguageCode(context);
        return code.length() > 2 ? new Locale(code.substring(0, 2), code.substring(3, 5)) : new Locale(code);
    }

    /** Sets the chosen locale on the context's resources. */
    public static void applyLanguage(Context context) {
        if (context == null) return;
        Locale locale = getLocale(context);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /** On the first run, takes the device's language when the app offers it and asks the player. */
    public static void initLanguage(Context context) {
        if (prefs(context).getString(SAVED_LANGUAGE, null) != null) return;
        Locale device = Locale.getDefault();
        String code = languageCodes[DEFAULT_LANGUAGE];
        for (String offered : languageCodes) {
            if (offered.equalsIgnoreCase(device.getLanguage() + "_" + device.getCountry())) {
                code = offered;
                break;
            }
            if (offered.equalsIgnoreCase(device.getLanguage())) code = offered;
        }
        prefs(context).putString(SAVED_LANGUAGE, code);
        prefs(context).putBoolean(SETUP_DIALOG, true);
    }

    public static void setLanguage(String code) {
        SoodexApp.getSpMgr().putString(SAVED_LANGUAGE, code);
    }

    /** Whether the language dialog is to be offered (first run, or a newly offered language). */
    public static boolean isLanguageSetupNeeded() {
        return SoodexApp.getSpMgr().getBoolean(SETUP_DIALOG, false);
    }

    public static void setLanguageDialogVisible(boolean visible) {
        SoodexApp.getSpMgr().putBoolean(SETUP_DIALOG, visible);
    }
}
