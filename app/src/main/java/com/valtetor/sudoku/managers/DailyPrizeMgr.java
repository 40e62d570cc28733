package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

import java.util.Calendar;

/**
 * The daily prize on the main screen: one a day, its picture ("icb_prize_" + index) changing
 * from day to day; indexes 6 and 7 are the big prizes. Kept beside DailyPrizeDialog's "sp5"/"sp6".
 */
public class DailyPrizeMgr {

    private static final String LAST_CLAIM_DAY = "sp_dp001";
    private static final int PRIZE_COUNT = 7;

    private static int today() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }

    /** {prize index 1..7, day}. */
    public static int[] getPrizeData() {
        int day = today();
        return new int[]{day % PRIZE_COUNT + 1, day};
    }

    public static boolean isPrizeAvailable() {
        return SoodexApp.getSpMgr().getInt(LAST_CLAIM_DAY, 0) != today();
    }

    /** Claims today's prize. */
    public static void update() {
        SoodexApp.getSpMgr().putInt(LAST_CLAIM_DAY, today());
    }
}
