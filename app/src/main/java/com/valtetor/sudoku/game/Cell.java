/*
 * Holds one board cell's state for its CellCollection. setValue and setNote call the collection's
 * notifyChange after storing, while setValid and setSector do not notify. The box group is not
 * passed to the constructor: package code sets it through setSector, and getSector returns null
 * until then.
 */
package com.valtetor.sudoku.game;

/**
 * One cell of the board: its value (0 for empty), its note, whether the player may edit it (a
 * given may not) and whether its value is valid. Changes are reported to the owning collection.
 */
public class Cell {

    private final CellCollection collection;
    private final int rowIndex;
    private final int columnIndex;
    private CellGroup sector;
    private int value;
    private CellNote note;
    private boolean editable;
    private boolean valid = true;

    /**
     * Package-private, so cells are made only by code in this package, which passes the collection
     * that receives the change notices.
     */
    Cell(CellCollection collection, int rowIndex, int columnIndex, int value, CellNote note, boolean editable) {
        this.collection = collection;
        this.rowIndex = rowIndex;
        this.columnIndex = columnIndex;
        this.value = value;
        this.note = note;
        this.editable = editable;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /** The 3x3 box that holds this cell. */
    public CellGroup getSector() {
        return sector;
    }

    void setSector(CellGroup sector) {
        this.sector = sector;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
        collection.notifyChange();
    }

    public CellNote getNote() {
        return note;
    }

    public void setNote(CellNote note) {
        this.note = note;
        collection.notifyChange();
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        // No notifyChange here, unlike setValue and setNote, so this class reports a validity
        // change to no one.
        this.valid = valid;
    }
}
