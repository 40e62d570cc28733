package com.valtetor.sudoku.managers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtetor.sudoku.SoodexApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DailyPrizeMgrTest {

    @Test
    public void thePrizeIsDueOnceADay() {
        assertTrue(DailyPrizeMgr.isPrizeAvailable());

        DailyPrizeMgr.update();
        assertFalse(DailyPrizeMgr.isPrizeAvailable());

        // The claim is moved back to yesterday.
        SoodexApp.getSpMgr().putInt("sp_dp001", DailyPrizeMgr.getPrizeData()[1] - 1);
        assertTrue(DailyPrizeMgr.isPrizeAvailable());
    }
}
