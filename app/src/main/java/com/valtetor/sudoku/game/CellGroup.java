/*
 * Collects the nine cells of one box: addCell stores each cell in order and points the cell back
 * at this group, which Cell.getSector() and the board's repeat check rely on.
 */
package com.valtetor.sudoku.game;

/**
 * A 3x3 box of the board, as Cell.getSector() returns it.
 */
public class CellGroup {

    private final Cell[] cells = new Cell[9];
    private int count;

    void addCell(Cell cell) {
        cells[count++] = cell;
        cell.setSector(this);
    }

    public Cell[] getCells() {
        return cells;
    }

    public boolean containsValue(int value) {
        for (Cell cell : cells) {
            if (cell.getValue() == value) {
                return true;
            }
        }
        return false;
    }
}
