/*
 * Checks level data against the game model. Tokenized levels must give a solved solution and a
 * partial puzzle whose givens match it, a new database must load level 1, and ensureLevel must
 * restore a deleted row. DBManager is a shared instance, so closeDatabase runs after each test and
 * the next test opens the databases anew.
 */
package com.valtetor.sudoku.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {

    @After
    public void closeDatabase() {
        DBManager.closeDatabases();
    }

    @Test
    public void aLevelOfEachGroupReadsIntoAPuzzleOfItsSolution() {
        // The test only requires that each of these level numbers tokenizes into a consistent
        // puzzle and solution.
        for (int level : new int[] {1, 150, 400, 401, 1200}) {
            SudokuTokenizer tokenizer = new SudokuTokenizer(level, 1);
            CellCollection puzzle = CellCollection.deserialize(tokenizer.getPuzzle());
            CellCollection solution = CellCollection.deserialize(tokenizer.getSolution());

            assertTrue("level " + level, solution.isSolved());
            // A puzzle must have some givens, but fewer than all 81 cells.
            assertTrue("level " + level, puzzle.getGivenCount() > 0 && puzzle.getGivenCount() < 81);
            assertSameGivens(puzzle, solution);
        }
    }

    @Test
    public void aFreshStartCopiesTheAssetWithLevelOne() {
        // The instance is obtained first so the database exists before SudokuDatabase reads level
        // 1.
        DBManager.getInstance();

        SudokuGame game = new SudokuDatabase(SoodexApp.getAppContext()).loadGame(1);

        assertNotNull(game);
        assertSameGivens(game.getPuzzle(), game.getSolution());
        assertTrue(game.getSolution().isSolved());
    }

    @Test
    public void repairingALevelWritesItsRowBack() {
        // Deleting the row with _id 7 from tbl1 makes loadGame(7) return null, which the next
        // assert confirms before the repair.
        DBManager.getInstance().execSql("DELETE FROM tbl1 WHERE _id = 7;");
        SudokuDatabase database = new SudokuDatabase(SoodexApp.getAppContext());
        assertNull(database.loadGame(7));

        DBManager.getInstance().ensureLevel(7);

        SudokuGame game = database.loadGame(7);
        assertNotNull(game);
        // Passing the tokenizer's puzzle through deserialize and serialize puts both sides in the
        // same form, so the restored row must equal the tokenizer's puzzle for level 7.
        assertEquals(CellCollection.deserialize(new SudokuTokenizer(7, 1).getPuzzle()).serialize(),
                game.getPuzzle().serialize());
    }

    private static void assertSameGivens(CellCollection puzzle, CellCollection solution) {
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                int value = puzzle.getCell(row, col).getValue();
                // Empty cells read as 0; every filled puzzle cell must equal the solution's value
                // at the same place.
                assertTrue(value == 0 || value == solution.getCell(row, col).getValue());
            }
        }
    }
}
