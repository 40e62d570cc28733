/*
 * Runs under Robolectric because the stack saves into an Android Bundle. It checks that executing
 * an action changes the cell at once, and that the saved command list survives a restore onto a
 * board rebuilt from the serialized text.
 */
package com.valtetor.sudoku.game.actions;

import static org.junit.Assert.assertEquals;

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
    public void actionsApplyAtOnceAndComeBackAfterRestore() {
        CellCollection board = CellCollection.createEmpty();
        CommandStack commands = new CommandStack(board);
        Cell cell = board.getCell(2, 3);
        commands.execute(new EditCellNoteAction(cell, CellNote.deserialize("4,6,")));
        // The value shows right after execute, with no separate apply step.
        commands.execute(new SetCellValueAction(cell, 6));
        assertEquals(6, cell.getValue());

        Bundle bundle = new Bundle();
        commands.saveState(bundle);
        // The restored stack gets a board rebuilt from the original's serialized text, so both
        // stacks work on boards with the same cell contents.
        CellCollection restoredBoard = CellCollection.deserialize(board.serialize());
        CommandStack restored = new CommandStack(restoredBoard);
        restored.restoreState(bundle);

        Bundle again = new Bundle();
        restored.saveState(again);
        // Saving again after the restore must give the same strings, one per executed action.
        assertEquals(bundle.getStringArrayList("commandStack"), again.getStringArrayList("commandStack"));
        assertEquals(2, again.getStringArrayList("commandStack").size());
        assertEquals(6, restoredBoard.getCell(2, 3).getValue());
    }
}
