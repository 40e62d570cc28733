package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/** Play in map mode, as on a first run: the level map, and a tap on the current level. */
@RunWith(RobolectricTestRunner.class)
public class MapLevelsFragmentTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCurrentLevelStartsTheGameAndLaterLevelsAreLocked() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.findViewById(R.id.main_btnPlay) != null);

        activity.findViewById(R.id.main_btnPlay).performClick();
        await(() -> {
            ViewGroup levels = activity.findViewById(R.id.MapLevels_flLevelContainer);
            return levels != null && levels.findViewWithTag(1) != null;
        });
        ViewGroup levels = activity.findViewById(R.id.MapLevels_flLevelContainer);
        View level1 = levels.findViewWithTag(1);
        View level2 = levels.findViewWithTag(2);
        assertTrue(level1.isEnabled());
        assertFalse(level2.isEnabled());
        assertTrue(levels.findViewWithTag(25) != null);

        level1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("sudoku_id", 0));
        assertEquals(1, GameModeMgr.getSavedGameMode());
    }
}
