/*
 * Tests the daily prize in two ways. First, DailyPrizeMgr.update claims the day, and moving the
 * stored claim day in sp_dp001 back by one makes the prize due again. Second, in unlimited-coin
 * mode, two taps on the main-menu prize icon open the dialog css.g_DPD and credit 15 coins once.
 * GameServer.stop runs after every test.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.AppStartTest;
import com.valtetor.sudoku.gui.MainActivity;
import com.valtetor.sudoku.server.GameServer;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyPrizeMgrTest {

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void thePrizeIsDueOnceADay() {
        // Nothing has been claimed at the start of the test, and the prize must then be due.
        assertTrue(DailyPrizeMgr.isPrizeAvailable());

        DailyPrizeMgr.update();
        assertFalse(DailyPrizeMgr.isPrizeAvailable());

        // The claim is moved back to yesterday.
        SoodexApp.getSpMgr().putInt("sp_dp001", DailyPrizeMgr.getPrizeData()[1] - 1);
        assertTrue(DailyPrizeMgr.isPrizeAvailable());
    }

    @Test
    public void theUnlimitedModePrizePaysTheDayOnce() throws Exception {
        CoinMgr.enableUnlimited();
        MainActivity activity = AppStartTest.startAtMainMenu();
        View prize = activity.findViewById(R.id.main_ivDailyPrize);
        AppStartTest.await(prize::isShown);
        int coins = UserMgr.getCoins();

        prize.performClick();
        // The second click comes before the looper is idled and must not pay again: the balance
        // rises by exactly 15, not 30.
        prize.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_DPD"));
        assertEquals(coins + 15, UserMgr.getCoins());
    }
}
