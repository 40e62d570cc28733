/*
 * Holds the 81 cells of a board in a row-major grid, builds them from either saved text or a
 * level's digit string, and writes them back in the versioned form. Both factory methods create
 * every Cell first and then call groupSectors, so each cell knows its 3x3 box before validate,
 * repeats or isSolved look it up. validate and isSolved share the private repeats check over row,
 * column and box, and only validate also sets each cell's valid flag. Listeners added here are
 * called by notifyChange, which is package-private, so only game classes can fire it.
 */
package com.valtetor.sudoku.game;

import java.util.ArrayList;
import java.util.List;

/**
 * The 9x9 board. Its text is "version: 1\n" and then, row by row, "value|note|given|" for each
 * cell (note "-" when empty, given 1 for a cell the player may not edit). A level text of 81
 * digits, 0 for empty, reads as well: each other digit is a given.
 */
public class CellCollection {

    public interface OnChangeListener {
        void onChange();
    }

    private static final int SIZE = 9;
    private static final String VERSION_HEADER = "version: 1\n";

    /**
     * Indexed [row][col]; createEmpty or deserialize fills every slot before the instance is
     * returned.
     */
    private final Cell[][] cells = new Cell[SIZE][SIZE];
    private final List<OnChangeListener> changeListeners = new ArrayList<>();

    /**
     * Private so that a board only comes from the factories, which fill every cell and group the
     * sectors.
     */
    private CellCollection() {
    }

    public static CellCollection createEmpty() {
        CellCollection collection = new CellCollection();
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // Every cell starts empty, with no note, and editable.
                collection.cells[row][col] = new Cell(collection, row, col, 0, CellNote.EMPTY, true);
            }
        }
        collection.groupSectors();
        return collection;
    }

    public static CellCollection deserialize(String data) {
        CellCollection collection = new CellCollection();
        if (data.startsWith(VERSION_HEADER)) {
            // split drops trailing empty strings, so the final "|" leaves no empty field; each
            // cell takes three fields.
            String[] fields = data.substring(VERSION_HEADER.length()).split("\\|");
            // the tutorial's boards may end early: the cells after the text are empty
            for (int i = 0; i < SIZE * SIZE; i++) {
                // Cell i reads fields 3i to 3i+2. For example, cell 2 needs fields 6, 7 and 8, so
                // with only 7 fields it becomes an empty editable cell. A cell is editable when
                // its third field is "0" or when it lies past the end of the text.
                boolean given = i * 3 + 2 < fields.length;
                collection.cells[i / SIZE][i % SIZE] = new Cell(collection, i / SIZE, i % SIZE,
                        given ? Integer.parseInt(fields[i * 3]) : 0,
                        given ? CellNote.deserialize(fields[i * 3 + 1]) : CellNote.EMPTY,
                        !given || fields[i * 3 + 2].equals("0"));
            }
        } else {
            for (int i = 0; i < SIZE * SIZE; i++) {
                // Needs at least 81 characters, since charAt throws past the end. A digit 0 gives
                // an empty editable cell, and any other digit gives a fixed given.
                int value = data.charAt(i) - '0';
                collection.cells[i / SIZE][i % SIZE] = new Cell(collection, i / SIZE, i % SIZE,
                        value, CellNote.EMPTY, value == 0);
            }
        }
        collection.groupSectors();
        return collection;
    }

    private void groupSectors() {
        CellGroup[] sectors = new CellGroup[SIZE];
        for (int i = 0; i < SIZE; i++) {
            sectors[i] = new CellGroup();
        }
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // The box index counts boxes left to right, then top to bottom: row 4, column 7
                // gives 1*3 + 2 = 5. addCell also links each cell back to its box.
                sectors[(row / 3) * 3 + col / 3].addCell(cells[row][col]);
            }
        }
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder(VERSION_HEADER);
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                Cell cell = cells[row][col];
                // The third field is the inverse of isEditable, so an editable cell gets "0",
                // which is what deserialize reads back as editable.
                sb.append(cell.getValue()).append('|')
                        .append(cell.getNote().serialize()).append('|')
                        .append(cell.isEditable() ? '0' : '1').append('|');
            }
        }
        return sb.toString();
    }

    public int getSize() {
        return SIZE;
    }

    public Cell getCell(int row, int col) {
        return cells[row][col];
    }

    /**
     * Marks invalid every cell whose value repeats in its row, column or box.
     *
     * @return true when no value repeats
     */
    public boolean validate() {
        boolean valid = true;
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // Flags are reset first, so a cell corrected since the last call loses its invalid
                // mark.
                cells[row][col].setValid(true);
            }
        }
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                Cell cell = cells[row][col];
                // Empty cells are skipped; otherwise every 0 would count as a repeat of the other
                // empty cells.
                if (cell.getValue() != 0 && repeats(cell)) {
                    cell.setValid(false);
                    valid = false;
                }
            }
        }
        return valid;
    }

    private boolean repeats(Cell cell) {
        int value = cell.getValue();
        for (int i = 0; i < SIZE; i++) {
            // One pass checks both the cell's row, skipping its own column, and its column,
            // skipping its own row.
            if ((i != cell.getColumnIndex() && cells[cell.getRowIndex()][i].getValue() == value)
                    || (i != cell.getRowIndex() && cells[i][cell.getColumnIndex()].getValue() == value)) {
                return true;
            }
        }
        // Box cells are compared by identity, so the cell itself is skipped without any index
        // checks.
        for (Cell other : cell.getSector().getCells()) {
            if (other != cell && other.getValue() == value) {
                return true;
            }
        }
        return false;
    }

    /** The cells that hold a value, givens included. */
    public int getFilledCellCount() {
        int count = 0;
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                if (cells[row][col].getValue() != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getGivenCount() {
        int count = 0;
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                if (!cells[row][col].isEditable()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isFilled() {
        return getFilledCellCount() == SIZE * SIZE;
    }

    /** Filled with no value repeated; the cells' valid flags are left as they are. */
    public boolean isSolved() {
        if (!isFilled()) {
            return false;
        }
        for (int row = 0; row < SIZE; row++) {
            for (int col = 0; col < SIZE; col++) {
                // Every cell holds a value here because isFilled passed, so repeats never compares
                // zeros.
                if (repeats(cells[row][col])) {
                    return false;
                }
            }
        }
        return true;
    }

    public void addOnChangeListener(OnChangeListener listener) {
        changeListeners.add(listener);
    }

    void notifyChange() {
        for (OnChangeListener listener : changeListeners) {
            listener.onChange();
        }
    }
}
