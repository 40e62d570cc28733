/*
 * Keeps tutorial state in the app's key-value store, reached through SoodexApp.getSpMgr(), and
 * holds no state of its own. Each Tutorial constant except HINT_MODE maps to one boolean key,
 * where true means the tutorial should still be shown. setTutorialShown and resetAllTutorials
 * write false, clearTutorial deletes the key, and shouldShowTutorial reads it back with true as
 * the default, so a flag that was never set means the tutorial is shown. A separate integer holds
 * tutorial progress.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

public class TutorialMgr {

    /**
     * Key numbers do not follow the enum order: TM_002 holds NOTES and TM_003 holds NUMPAD, so
     * every switch below must keep this same mapping.
     */
    private final static String TM_001 = "css.m_TM_001";
    private final static String TM_002 = "css.m_TM_002";
    private final static String TM_003 = "css.m_TM_003";
    private final static String TM_004 = "css.m_TM_004";
    private final static String TM_005 = "css.m_TM_005";
    private final static String TM_006 = "css.m_TM_006";

    /**
     * HINT_MODE has no key in any switch here.
     */
    public enum Tutorial {
        GAMEPLAY,
        NUMPAD,
        SINGLE_NUMBER,
        NOTES,
        AUTO_COMPLETE,
        HINT_MODE
    }

    /**
     * Returns the stored flag, or true when it is unset. HINT_MODE matches no case and always
     * yields false.
     */
    public static boolean shouldShowTutorial(Tutorial tut) {

        switch(tut) {
            case GAMEPLAY:
                return SoodexApp.getSpMgr().getBoolean(TM_001, true);
            case NUMPAD:
                return SoodexApp.getSpMgr().getBoolean(TM_003, true);
            case SINGLE_NUMBER:
                return SoodexApp.getSpMgr().getBoolean(TM_004, true);
            case NOTES:
                return SoodexApp.getSpMgr().getBoolean(TM_002, true);
            case AUTO_COMPLETE:
                return SoodexApp.getSpMgr().getBoolean(TM_005, true);
        }

        return false;
    }

    /**
     * The level is stored as given under TM_006, with no range check; getTutorialProgress reads 0
     * when nothing is stored.
     */
    public static void setTutorialProgress(int level) {
        SoodexApp.getSpMgr().putInt(TM_006, level);
    }

    public static int getTutorialProgress() {
        return SoodexApp.getSpMgr().getInt(TM_006, 0);
    }

    /**
     * Deletes five fixed keys from an older naming scheme; none of them overlaps the TM_ keys.
     */
    public static void removeLegacyTutorialKeys() {
        SoodexApp.getSpMgr().remove("tut_001s");
        SoodexApp.getSpMgr().remove("tut_001");
        SoodexApp.getSpMgr().remove("tut_002");
        SoodexApp.getSpMgr().remove("tut_003");
        SoodexApp.getSpMgr().remove("tut_004");
    }

    /**
     * Sets every flag to false, so no tutorial is shown afterwards, and clears the tutorial's
     * progress, so the tutorial starts again from its beginning.
     */
    public static void resetAllTutorials() {
        SoodexApp.getSpMgr().remove(TM_006);
        SoodexApp.getSpMgr().putBoolean(TM_001, false);
        SoodexApp.getSpMgr().putBoolean(TM_003, false);
        SoodexApp.getSpMgr().putBoolean(TM_004, false);
        SoodexApp.getSpMgr().putBoolean(TM_002, false);
        SoodexApp.getSpMgr().putBoolean(TM_005, false);
    }

    /**
     * Deletes the flag instead of writing false, so shouldShowTutorial falls back to its default
     * of true for that tutorial. HINT_MODE matches no case and changes nothing.
     */
    public static void clearTutorial(Tutorial tutorial) {

        switch(tutorial) {
            case GAMEPLAY:
                SoodexApp.getSpMgr().remove(TM_001);
                break;
            case NUMPAD:
                SoodexApp.getSpMgr().remove(TM_003);
                break;
            case SINGLE_NUMBER:
                SoodexApp.getSpMgr().remove(TM_004);
                break;
            case NOTES:
                SoodexApp.getSpMgr().remove(TM_002);
                break;
            case AUTO_COMPLETE:
                SoodexApp.getSpMgr().remove(TM_005);
                break;
        }
    }

    /**
     * Sets the tutorial's flag to false, so it is not shown again. HINT_MODE has no key and does
     * nothing.
     */
    public static void setTutorialShown(Tutorial tutorial) {

        switch(tutorial) {
            case GAMEPLAY:
                SoodexApp.getSpMgr().putBoolean(TM_001, false);
                break;
            case NUMPAD:
                SoodexApp.getSpMgr().putBoolean(TM_003, false);
                break;
            case SINGLE_NUMBER:
                SoodexApp.getSpMgr().putBoolean(TM_004, false);
                break;
            case NOTES:
                SoodexApp.getSpMgr().putBoolean(TM_002, false);
                break;
            case AUTO_COMPLETE:
                SoodexApp.getSpMgr().putBoolean(TM_005, false);
                break;
        }
    }
}
