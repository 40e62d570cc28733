/*
 * Covers map mode from a first run: Play opens the level map, only the current level is enabled,
 * and tapping it starts GameActivity for that level. winOnTheMap plays a level to the end through
 * the real screens. It builds GameActivity from the intent MainActivity started, fills every empty
 * cell with the database solution through the numpad, and closes dialogs that may appear. It then
 * goes back to the map and brings MainActivity to the front again. The win tests check that the
 * next level unlocks, and that winning the last level of a page turns the map to the next page.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Play in map mode, as on a first run: the level map, and a tap on the current level. */
@RunWith(RobolectricTestRunner.class)
public class MapLevelsFragmentTest {

    /**
     * Closes the databases the game screens opened, so each test begins with none open.
     */
    @After
    public void closeDatabase() {
        DBManager.closeDatabases();
    }

    /**
     * Same polling as AppStartTest.await, except that idle runs only what is due and leaves the
     * clock where it is.
     */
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
        AppStartTest.awaitMainMenu(activity);

        activity.findViewById(R.id.main_btnPlay).performClick();
        await(() -> {
            ViewGroup levels = activity.findViewById(R.id.MapLevels_flLevelContainer);
            // Level buttons are tagged with the level number as an Integer, so findViewWithTag(1)
            // matches them and the string "1" would not.
            return levels != null && levels.findViewWithTag(1) != null;
        });
        ViewGroup levels = activity.findViewById(R.id.MapLevels_flLevelContainer);
        View level1 = levels.findViewWithTag(1);
        View level2 = levels.findViewWithTag(2);
        assertTrue(level1.isEnabled());
        assertFalse(level2.isEnabled());
        // Level 25 is on the same page as level 1.
        assertTrue(levels.findViewWithTag(25) != null);

        level1.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("sudoku_id", 0));
        // The tap also stores game mode 1.
        assertEquals(1, GameModeMgr.getSavedGameMode());
    }

    /** From the main menu: Play, a tap on that level of the map, the game won, back to the map. */
    private static void winOnTheMap(ActivityController<MainActivity> main, int level) throws Exception {
        MainActivity activity = main.get();
        AppStartTest.awaitMainMenu(activity);
        activity.findViewById(R.id.main_btnPlay).performClick();
        await(() -> {
            ViewGroup levels = activity.findViewById(R.id.MapLevels_flLevelContainer);
            return levels != null && levels.findViewWithTag(level) != null;
        });
        ((ViewGroup) activity.findViewById(R.id.MapLevels_flLevelContainer)).findViewWithTag(level).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // MainActivity is paused and stopped before the game screen is built, in the order used
        // when the game covers it.
        main.pause().stop();
        // The game intent is taken from MainActivity's record, since Robolectric does not launch
        // it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // A tutorial that opens with the level is closed first, as a player does.
        Fragment tutorial = game.getSupportFragmentManager().findFragmentByTag("css.g_TD");
        if (tutorial != null) {
            tutorial.requireView().findViewById(R.id.dial_tutorial_ivBtnClose).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        SudokuGame solved = new SudokuDatabase(SoodexApp.getAppContext()).loadGame(level);
        SudokuBoard board = game.findViewById(R.id.game_sudokuBoard);
        // Row by row, each editable empty cell is selected and given its solution value by tapping
        // the matching number button; the last correct value wins the game.
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                Cell cell = board.getCells().getCell(row, col);
                if (cell.isEditable() && cell.getValue() == 0) {
                    board.setSelectedCell(cell);
                    int value = solved.getSolution().getCell(row, col).getValue();
                    GameActivityTest.findButton(game.findViewById(R.id.input_methods), String.valueOf(value)).performClick();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A rating request that the win brings is answered Later, as a player does.
        Fragment rate = game.getSupportFragmentManager().findFragmentByTag("css.g_ARD");
        if (rate != null) {
            rate.requireView().findViewById(R.id.appRate_btnLater).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The map button on the game-over screen must finish the game activity.
        game.findViewById(R.id.gameOver_Map_ivBtnMap).performClick();
        assertTrue(game.isFinishing());

        // Brings MainActivity back to the front, as when the game closes. The idle lets the map
        // react before the callers inspect it.
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWonLevelOpensTheNextOneOnTheMap() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        winOnTheMap(main, 1);
        assertTrue(((ViewGroup) main.get().findViewById(R.id.MapLevels_flLevelContainer)).findViewWithTag(2).isEnabled());
    }

    @Test
    public void theLastLevelOfAPageWonShowsTheNextPage() throws Exception {
        // Makes level 25 the current one before the app starts, so the map opens on its page with
        // it enabled.
        UserMgr.setNextLevel(25);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        winOnTheMap(main, 25);
        // Finding level 26 in the container after the win shows the map moved on to the page that
        // holds it.
        View next = ((ViewGroup) main.get().findViewById(R.id.MapLevels_flLevelContainer)).findViewWithTag(26);
        assertNotNull("the map still shows the finished page", next);
        assertTrue(next.isEnabled());
    }
}
