/*
 * Covers two UserMgr rules through public calls. SudokuGame.setFlag spends coins on unlock flag 0
 * only when the price is at most the balance. Saving a month's daily-challenge star string counts
 * the month's trophy only once its last day is set.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.SudokuGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserMgrTest {

    @Test
    public void unlockingWithMoreCoinsThanHeldIsRefusedAndLeavesThem() {
        UserMgr.initCoinsIfMissing();
        int coins = UserMgr.getCoins();
        SudokuGame game = new SudokuGame(SoodexApp.getAppContext());

        // A price one coin above the balance is refused, and both the balance and the flag stay
        // unchanged. A price of exactly the balance then succeeds and leaves 0 coins.
        assertFalse(game.setFlag(0, coins + 1));
        assertEquals(coins, UserMgr.getCoins());
        assertFalse(game.getUnlockFlags()[0]);

        assertTrue(game.setFlag(0, coins));
        assertEquals(0, UserMgr.getCoins());
        assertTrue(game.getUnlockFlags()[0]);
    }

    @Test
    public void aDailyChallengeMonthWinsItsTrophyOnlyWhenItsLastDayIsPlayed() {
        // November 2024 has 30 days; index 0 of the day string is unused.
        String allButLastDay = "0" + "3".repeat(29) + "0";
        UserMgr.saveDailyChallengeStars("202411", allButLastDay);
        // Days 1 to 29 at 3 stars each give 87, and the first value stays 0 because day 30 is
        // empty. Setting day 30 to 1 makes the sum 88 and the first value 1, and the trophy count
        // goes from 0 to 1.
        assertArrayEquals(new int[]{0, 87}, UserMgr.getCustomChallengeStars(2024, 11));
        assertEquals(0, UserMgr.getDailyChallengeCount());

        UserMgr.saveDailyChallengeStars("202411", "0" + "3".repeat(29) + "1");
        assertArrayEquals(new int[]{1, 88}, UserMgr.getCustomChallengeStars(2024, 11));
        assertEquals(1, UserMgr.getDailyChallengeCount());
        assertTrue(UserMgr.isProgressDirty());
    }
}
