/*
 * Checks the board model three ways. A saved text with a version header and per-cell fields is
 * read and written back unchanged. An 81-digit level string turns non-zero digits into fixed
 * givens and zeros into editable empty cells. validate flags a cell that repeats a value in its
 * row, column or 3x3 box.
 */
package com.valtetor.sudoku.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CellCollectionTest {

    /**
     * 81 digits, row by row, of a complete grid; the validate test expects it to pass as solved.
     */
    private static final String SOLVED =
            "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

    @Test
    public void savedBoardReadsBackUnchanged() {
        StringBuilder saved = new StringBuilder("version: 1\n");
        // Three fields per cell: (0,0) holds 5 with no notes, (0,1) is empty with notes 1, 4 and
        // 9, and (0,2) holds 8. The third field is 1 for the cell read as not editable and 0 for
        // the editable ones.
        saved.append("5|-|1|0|1,4,9,|0|8|-|0|");
        // Adds the remaining 78 cells so the text describes all 81.
        for (int i = 3; i < 81; i++) {
            saved.append("0|-|0|");
        }
        CellCollection board = CellCollection.deserialize(saved.toString());

        assertEquals(5, board.getCell(0, 0).getValue());
        assertFalse(board.getCell(0, 0).isEditable());
        assertTrue(board.getCell(0, 1).getNote().getNotedNumbers().contains(4));
        assertTrue(board.getCell(0, 2).isEditable());
        assertEquals(saved.toString(), board.serialize());
    }

    @Test
    public void levelTextGivesGivensAndEmptyCells() {
        // Putting "30" in place of the first two digits leaves 80 non-zero digits, so there are 80
        // givens and 80 filled cells, and (0,1) is the only empty cell.
        CellCollection board = CellCollection.deserialize("30" + SOLVED.substring(2));

        assertEquals(3, board.getCell(0, 0).getValue());
        assertFalse(board.getCell(0, 0).isEditable());
        assertEquals(0, board.getCell(0, 1).getValue());
        assertTrue(board.getCell(0, 1).isEditable());
        assertEquals(80, board.getGivenCount());
        assertEquals(80, board.getFilledCellCount());
        assertFalse(board.isSolved());
    }

    @Test
    public void validateMarksRepeatsInRowColumnAndBox() {
        CellCollection board = CellCollection.deserialize(SOLVED);
        assertTrue(board.validate());
        assertTrue(board.isSolved());

        CellCollection row = CellCollection.createEmpty();
        row.getCell(0, 0).setValue(7);
        row.getCell(0, 8).setValue(7);
        assertRepeat(row, 0, 8);

        CellCollection column = CellCollection.createEmpty();
        column.getCell(1, 4).setValue(2);
        column.getCell(7, 4).setValue(2);
        assertRepeat(column, 7, 4);

        CellCollection box = CellCollection.createEmpty();
        box.getCell(3, 3).setValue(9);
        box.getCell(5, 5).setValue(9);
        // (5,6) sits in the next box and holds another value, so it must stay valid while the
        // repeat is flagged.
        box.getCell(5, 6).setValue(1);
        assertRepeat(box, 5, 5);
        assertTrue(box.getCell(5, 6).isValid());
    }

    /**
     * Every caller passes the second cell of its pair, so the flag must reach the later cell in
     * row-major order and not only the first one.
     */
    private static void assertRepeat(CellCollection board, int row, int col) {
        assertFalse(board.validate());
        assertFalse(board.getCell(row, col).isValid());
    }
}
