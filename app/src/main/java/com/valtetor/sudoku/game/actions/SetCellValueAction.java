package com.valtetor.sudoku.game.actions;

import com.valtetor.sudoku.game.Cell;

/** Sets a cell's value and keeps the old one for undo. */
public class SetCellValueAction extends AbsAction {

    static final String KIND = "value";

    private final int value;
    private int oldValue;

    public SetCellValueAction(Cell cell, int value) {
        this(cell, value, cell.getValue());
    }

    SetCellValueAction(Cell cell, int value, int oldValue) {
        super(cell);
        this.value = value;
        this.oldValue = oldValue;
    }

    @Override
    void execute() {
        oldValue = cell.getValue();
        cell.setValue(value);
    }

    @Override
    void undo() {
        cell.setValue(oldValue);
    }

    @Override
    String serialize() {
        return serialize(KIND, String.valueOf(value), String.valueOf(oldValue));
    }
}
