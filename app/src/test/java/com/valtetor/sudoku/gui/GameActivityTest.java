/*
 * Starts GameActivity for level 1 with the same extras MainActivity sends, and plays it through
 * the input panel, finding buttons by their text. The reference solution is loaded from the
 * database before the game opens. savedGame reloads the level afterwards, so tests check both the
 * live cell and what the game wrote. Cells are chosen through SudokuBoard.setSelectedCell, and the
 * timer is driven by advancing the main looper's clock by hand.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.inputmethod.IMControlPanel;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Plays level 1 through the game screen, started with the extras MainActivity gives it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private static final int LEVEL = 1;

    private ActivityController<GameActivity> controller;
    private GameActivity activity;
    private SudokuGame solved;

    @Before
    public void startLevel() {
        // Reset before the activity is built, so every test starts from the same tutorial state.
        TutorialMgr.resetAllTutorials();
        // The database manager is obtained before the first SudokuDatabase is made; closeDatabase
        // closes it again after each test.
        DBManager.getInstance();
        // This copy is only read for its solution.
        solved = new SudokuDatabase(SoodexApp.getAppContext()).loadGame(LEVEL);
        Intent intent = new Intent(SoodexApp.getAppContext(), GameActivity.class);
        intent.putExtra("sudoku_id", LEVEL);
        intent.putExtra("isDC", false);
        intent.putExtra("isEvent", false);
        intent.putExtra("doNotPause", true);
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeDatabase() {
        DBManager.closeDatabases();
    }

    @Test
    public void aValueFromTheNumpadLandsInTheGameAndIsSaved() {
        Cell cell = selectEmptyCell();
        int value = solutionOf(cell);

        panelButton(String.valueOf(value)).performClick();

        assertEquals(value, cell.getValue());
        assertEquals(value, savedGame().getPuzzle().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue());
        assertEquals(0, savedGame().getMistakes());
    }

    @Test
    public void aWrongValueCountsAMistake() {
        Cell cell = selectEmptyCell();
        // Maps 1-8 to the next number and 9 to 1, so the value always differs from the solution
        // and stays within 1-9. For example, a solution of 4 gives 5.
        int wrong = solutionOf(cell) % 9 + 1;

        panelButton(String.valueOf(wrong)).performClick();

        assertEquals(wrong, cell.getValue());
        assertFalse(cell.isValid());
        assertEquals(1, savedGame().getMistakes());
    }

    @Test
    public void aNoteTogglesInNotesMode() {
        Cell cell = selectEmptyCell();
        // The notes toggle is found by its label while notes are off; after the press, number
        // buttons edit notes instead of values.
        panelButton(activity.getString(R.string.im_notesOff)).performClick();

        panelButton("4").performClick();
        assertTrue(cell.getNote().getNotedNumbers().contains(4));
        assertEquals(0, cell.getValue());

        // A second press on the same number removes it again.
        panelButton("4").performClick();
        assertFalse(cell.getNote().getNotedNumbers().contains(4));
    }

    @Test
    public void theSingleNumberInputFillsTappedCellsAndKeepsItsStateOverAPause() {
        // Switches to the single-number layout. Pressing 7 makes 7 the active number, and each
        // cell selection then applies it.
        panelButton(activity.getString(R.string.im_switch)).performClick();
        panelButton("7").performClick();

        Cell cell = selectEmptyCell();
        assertEquals(7, cell.getValue());
        SudokuBoard board = activity.findViewById(R.id.game_sudokuBoard);
        // Selecting the same cell again clears it back to 0.
        board.setSelectedCell(cell);
        assertEquals(0, cell.getValue());

        // Back from the background the game shows its pause screen, and the input is locked.
        controller.pause().resume();
        IMControlPanel panel = activity.findViewById(R.id.input_methods);
        assertEquals(1, panel.getActiveMethodIndex());
        board.setSelectedCell(cell);
        assertEquals(0, cell.getValue());

        activity.findViewById(R.id.gameDP_ivBtnResume).performClick();
        board.setSelectedCell(cell);
        assertEquals(7, cell.getValue());
    }

    @Test
    public void pausingStopsTheTimerAndResumingStartsIt() {
        TextView seconds = activity.findViewById(R.id.game_sb_tvTimerSec);
        idleFor(3);
        String beforePause = seconds.getText().toString();
        // Three seconds in, the seconds display can no longer read "00".
        assertNotEquals("00", beforePause);

        activity.findViewById(R.id.game_layBtnPause).performClick();
        idleFor(5);
        assertEquals(beforePause, seconds.getText().toString());

        activity.findViewById(R.id.gameDP_ivBtnResume).performClick();
        idleFor(2);
        // Two more seconds on the clock: the five paused ones are not counted.
        assertEquals(Integer.parseInt(beforePause) + 2, Integer.parseInt(seconds.getText().toString()));
    }

    @Test
    public void autoCompleteFillsTheLastCellsAndSolvesTheGame() {
        View autoComplete = activity.findViewById(R.id.game_layBtnAutoComplete);
        // Enters correct values one by one until the auto-complete button becomes visible. If it
        // never does, selectEmptyCell throws once no empty cell is left.
        while (autoComplete.getVisibility() != View.VISIBLE) {
            Cell cell = selectEmptyCell();
            panelButton(String.valueOf(solutionOf(cell))).performClick();
        }

        autoComplete.performClick();
        // One second is allowed to pass before the board is compared.
        idleFor(1);

        SudokuBoard board = activity.findViewById(R.id.game_sudokuBoard);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                assertEquals(solved.getSolution().getCell(row, col).getValue(), board.getCells().getCell(row, col).getValue());
            }
        }
        assertTrue(savedGame().isCompleted());
        // The lock overlay over board and input is gone at game over.
        assertEquals(View.GONE, activity.findViewById(R.id.game_view_lock_board_and_input_method).getVisibility());
        assertTrue(activity.findViewById(R.id.gameOver_layMain).isShown());
    }

    @Test
    public void aNumpadOptionFromTheSettingsShowsOnTheFirstReturn() {
        // Five buttons in the row that holds "1" is the default numpad layout.
        assertEquals(5, ((ViewGroup) panelButton("1").getParent()).getChildCount());
        activity.findViewById(R.id.game_layBtnSettings).performClick();
        // The game is stopped before the settings screen is built, as when that screen covers it.
        controller.pause().stop();
        // Robolectric records the settings activity but does not launch it. Its intent is taken
        // here, and the result is later fed back with receiveResult, as the system does on return.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, settings).setup().get();
        setup.findViewById(R.id.gameSetup_cbSortedNumpad).performClick();
        setup.findViewById(R.id.gameSetup_btnDone).performClick();

        shadowOf(activity).receiveResult(settings, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        // The option must take effect on this first return, through restart and resume.
        controller.restart().resume();

        // Numbers in a 3x3 block: 1, 2 and 3 share the first row.
        assertEquals(3, ((ViewGroup) panelButton("1").getParent()).getChildCount());
    }

    private void idleFor(int seconds) {
        // For example, 3 seconds advance the clock by 3050 ms. The extra 50 ms lets the tick due
        // at the last whole second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000L + 50));
    }

    /**
     * Scans row by row and selects the first editable cell without a value, skipping givens and
     * filled cells.
     */
    private Cell selectEmptyCell() {
        SudokuBoard board = activity.findViewById(R.id.game_sudokuBoard);
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                Cell cell = board.getCells().getCell(row, col);
                if (cell.isEditable() && cell.getValue() == 0) {
                    board.setSelectedCell(cell);
                    return cell;
                }
            }
        }
        throw new AssertionError("level " + LEVEL + " has no empty cell");
    }

    private int solutionOf(Cell cell) {
        return solved.getSolution().getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue();
    }

    /**
     * A new database object on each call, so the result comes from storage and not from the
     * running game's objects.
     */
    private SudokuGame savedGame() {
        return new SudokuDatabase(SoodexApp.getAppContext()).loadGame(LEVEL);
    }

    private Button panelButton(String text) {
        Button button = findButton(activity.findViewById(R.id.input_methods), text);
        if (button == null) throw new AssertionError("no button " + text);
        return button;
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the string;
     * contentEquals compares it with the CharSequence that getText returns. Returns null when
     * nothing matches. It is package-private so the map tests can tap numbers too.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
