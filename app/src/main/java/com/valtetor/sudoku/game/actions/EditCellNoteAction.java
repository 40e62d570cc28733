package com.valtetor.sudoku.game.actions;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellNote;

/** Sets a cell's note and keeps the old one for undo. */
public class EditCellNoteAction extends AbsAction {

    static final String KIND = "note";

    private final CellNote note;
    private CellNote oldNote;

    public EditCellNoteAction(Cell cell, CellNote note) {
        this(cell, note, cell.getNote());
    }

    EditCellNoteAction(Cell cell, CellNote note, CellNote oldNote) {
        super(cell);
        this.note = note;
        this.oldNote = oldNote;
    }

    @Override
    void execute() {
        oldNote = cell.getNote();
        cell.setNote(note);
    }

    @Override
    void undo() {
        cell.setNote(oldNote);
    }

    @Override
    String serialize() {
        return serialize(KIND, note.serialize(), oldNote.serialize());
    }
}
