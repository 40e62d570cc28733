/*
 * Replaces a cell's whole note with the given one and writes itself as kind, row, column and note
 * text, e.g. "note|2|3|1,5,|".
 */
package com.valtetor.sudoku.game.actions;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellNote;

/** Sets a cell's note. */
public class EditCellNoteAction extends AbsAction {

    static final String KIND = "note";

    private final CellNote note;

    public EditCellNoteAction(Cell cell, CellNote note) {
        super(cell);
        this.note = note;
    }

    @Override
    void execute() {
        cell.setNote(note);
    }

    @Override
    String serialize() {
        return serialize(KIND, note.serialize());
    }
}
