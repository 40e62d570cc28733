package com.valtetor.sudoku.game.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.CellNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandStackTest {

    @Test
    public void actionsApplyAtOnceAndUndoAfterRestore() {
        CellCollection board = CellCollection.createEmpty();
        CommandStack commands = new CommandStack(board);
        Cell cell = board.getCell(2, 3);
        commands.execute(new EditCellNoteAction(cell, CellNote.deserialize("4,6,")));
        commands.execute(new SetCellValueAction(cell, 6));
        assertEquals(6, cell.getValue());

        Bundle bundle = new Bundle();
        commands.saveState(bundle);
        CellCollection restoredBoard = CellCollection.deserialize(board.serialize());
        CommandStack restored = new CommandStack(restoredBoard);
        restored.restoreState(bundle);

        Cell restoredCell = restoredBoard.getCell(2, 3);
        assertTrue(restored.undo());
        assertEquals(0, restoredCell.getValue());
        assertEquals("4,6,", restoredCell.getNote().serialize());
        assertTrue(restored.undo());
        assertTrue(restoredCell.getNote().isEmpty());
        assertFalse(restored.undo());
    }
}
