package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

public class GameSetupMgr {

    /**
     * Null and -1 mean "not read yet". Both fields are public, and writing them directly bypasses
     * the stored preferences.
     */
    public static Boolean cachedAutoComplete;
    public static int cachedHintMode = -1;

    public static int getValidationMode() {
        try {
            return (SoodexApp.getSpMgr().getInt("css_m.GSM_001", 1));
        } catch (Exception ex) {SoodexApp.logException(ex); return 1;}
    }

    public static String getValidationModeCode() {
        try {
            // 1, 2 and 3 map to "C", "R" and "N". Any other stored value gives "N/A".
            switch (SoodexApp.getSpMgr().getInt("css_m.GSM_001", 1)) {
                case 1 : return "C";
                case 2 : return "R";
                case 3 : return "N";
                default : return "N/A";
            }
        } catch (Exception ex) {SoodexApp.logException(ex); return "N/A";}
    }

    public static boolean isAutoCompleteEnabled() {
        if (cachedAutoComplete == null)
            cachedAutoComplete = SoodexApp.getSpMgr().getBoolean("spga_05483", true);
        return cachedAutoComplete;
    }

    public static int getHintMode() {
        if (cachedHintMode < 0)
            cachedHintMode = SoodexApp.getSpMgr().getInt("spga_05482", 0);
        return cachedHintMode;
    }

    public static void setValidationMode(int value) {
        // Zero and 1 default correctly
        try {
            // Only 2 and 3 are written. Anything else removes the key so getValidationMode returns 1.
            if (value == 2 || value == 3)
                SoodexApp.getSpMgr().putInt("css_m.GSM_001", value);
            else
                SoodexApp.getSpMgr().remove("css_m.GSM_001");
        } catch (Exception ex) {SoodexApp.logException(ex);}
    }

    public static void setAutoCompleteEnabled(boolean active) {
        // Update the cache
        cachedAutoComplete = active;

        // Only save in case it is turned off
        // By default it is on
        if (!active)
            SoodexApp.getSpMgr().putBoolean("spga_05483", active);
        else
            // Clear case it is switched on
            SoodexApp.getSpMgr().remove("spga_05483");
    }

    public static void setHintMode(int value) {
        // Update the cache
        cachedHintMode = value;
        // Zero default correctly
        if (value != 0)
            SoodexApp.getSpMgr().putInt("spga_05482", value);
        else
            // Remove Key in case it is zero which is the default
            SoodexApp.getSpMgr().remove("spga_05482");
    }
}
