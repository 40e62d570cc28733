/*
 * Stores and reads the game mode and difficulty as integers in the app's preferences, and maps
 * each difficulty to a fixed range of level numbers. Difficulty 5 depends on UserMgr.isMaxTier():
 * isValidDifficulty rejects it for other users so that setDifficulty skips it, and getGameMode
 * reports 4 instead of a stored 5. Saved game modes are accepted only from 1 to 4.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

public class GameModeMgr {

    /**
     * For example, a stored 5 comes back as 4 for a user without the max tier; any exception
     * returns 0.
     */
    public static int getGameMode() {
        try {

            int value = SoodexApp.getSpMgr().getInt("sp_dg001", 0);
            if (value == 5 && !UserMgr.isMaxTier())
                return 4;

            return value;

        } catch (Exception ex) {/* Ignore */}
        return 0;
    }

    public static int getSavedGameMode() {
        return (SoodexApp.getSpMgr().getInt("spgm_001", 1));
    }

    /**
     * Returns {first, last} as inclusive level numbers; an unknown difficulty, including 0, logs
     * an exception and returns {0, 0}.
     */
    public static int[] getLevelRange(int difficulty) {
        int[] range = new int[2];
        switch (difficulty) {
            case 1 : // 1 - 100
                range[0] = 1;
                range[1] = 100;
                break;
            case 2 : // 101 - 200
                range[0] = 101;
                range[1] = 200;
                break;
            case 3 : // 201 - 300
                range[0] = 201;
                range[1] = 300;
                break;
            case 4 : // 301 - 400
                range[0] = 301;
                range[1] = 400;
                break;
            case 5 : // 401 - 1200
                range[0] = 401;
                range[1] = 1200;
                break;
            default:
                SoodexApp.logException(new Exception(
                    "getLevelRange->Invalid difficulty:" + String.valueOf(difficulty)));
        }
        return range;
    }

    public static int getSavedDifficulty() {
        return (SoodexApp.getSpMgr().getInt("css_g.GMD_001", 1));
    }

    public static boolean isValidDifficulty(int difficulty) {
        // Highest difficulty requires the max tier
        return (difficulty >= 0 &&
                difficulty <= 5 &&
                (difficulty != 5 ||  UserMgr.isMaxTier()));
    }

    public static void setSavedGameMode(int gameMode) {

        // Recorded before validation, so rejected modes also show up in crash reports.
        SoodexApp.recordCrashMessage("gameMode_" + gameMode);

        switch (gameMode) {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
                SoodexApp.getSpMgr().putInt("spgm_001", gameMode);
                break;
            // Ignore call in case of any game mode not mentioned above
            // in which case there is not a case match
        }
    }

    public static void setDifficulty(int difficulty) {
        // Only valid difficulties are stored
        if (isValidDifficulty(difficulty))
            SoodexApp.getSpMgr().putInt("css_g.GMD_001", difficulty);
    }
}
