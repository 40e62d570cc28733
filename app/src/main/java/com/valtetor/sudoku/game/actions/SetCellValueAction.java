/*
 * Sets one cell's value on execute and writes itself as "value|row|column|value|";
 * AbsAction.deserialize matches its KIND to rebuild it.
 */
package com.valtetor.sudoku.game.actions;

import com.valtetor.sudoku.game.Cell;

/** Sets a cell's value. */
public class SetCellValueAction extends AbsAction {

    static final String KIND = "value";

    private final int value;

    public SetCellValueAction(Cell cell, int value) {
        super(cell);
        this.value = value;
    }

    @Override
    void execute() {
        cell.setValue(value);
    }

    @Override
    String serialize() {
        return serialize(KIND, String.valueOf(value));
    }
}
