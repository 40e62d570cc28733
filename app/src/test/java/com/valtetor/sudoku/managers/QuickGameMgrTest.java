/*
 * Creates a quick game of difficulty 3 and reads it back from SudokuDatabase at index 0, expecting
 * that difficulty and a solved solution grid. DBManager.getInstance is called before createGame,
 * and closeDatabases runs after each test, so no test finds the databases already open.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.game.SudokuGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickGameMgrTest {

    @After
    public void closeDatabase() {
        DBManager.closeDatabases();
    }

    @Test
    public void aQuickGameOfTheDifficultyIsStoredAsRowZero() {
        // The returned instance is not kept; the call only makes sure DBManager exists before
        // createGame runs.
        DBManager.getInstance();

        assertTrue(QuickGameMgr.createGame(SoodexApp.getAppContext(), 3));

        SudokuGame game = new SudokuDatabase(SoodexApp.getAppContext()).loadGame(0);
        assertNotNull(game);
        assertEquals(3, game.getDifficulty());
        assertTrue(game.getSolution().isSolved());
    }
}
