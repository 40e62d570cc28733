/*
 * Base of the single-cell actions. Each subclass applies its change in execute and writes its text
 * through the shared serialize helper, and deserialize rebuilds the matching subclass against a
 * given board.
 */
package com.valtetor.sudoku.game.actions;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.CellNote;

/**
 * A change of one cell that the game applies through its CommandStack. Its text names the kind,
 * the cell's row and column and the new content: "value|0|4|7|".
 */
public abstract class AbsAction {

    protected final Cell cell;

    protected AbsAction(Cell cell) {
        this.cell = cell;
    }

    abstract void execute();

    abstract String serialize();

    static AbsAction deserialize(String data, CellCollection cells) {
        String[] fields = data.split("\\|");
        Cell cell = cells.getCell(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
        if (fields[0].equals(SetCellValueAction.KIND)) {
            return new SetCellValueAction(cell, Integer.parseInt(fields[3]));
        }
        // Any kind other than "value" is read as a note. A note text such as "1,5," holds no "|",
        // so it stays whole in fields[3].
        return new EditCellNoteAction(cell, CellNote.deserialize(fields[3]));
    }

    protected String serialize(String kind, String newContent) {
        return kind + "|" + cell.getRowIndex() + "|" + cell.getColumnIndex() + "|"
                + newContent + "|";
    }
}
