/*
 * Checks that notes behave as values: toggling or removing a number returns a new note, numbers
 * serialize with trailing commas, and an empty note serializes as "-".
 */
package com.valtetor.sudoku.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CellNoteTest {

    @Test
    public void toggleAddsAndRemovesAndLeavesTheOldNote() {
        CellNote note = CellNote.deserialize("1,5,");

        // 9 is absent so it is added, and 1 is present so it is removed: "1,5," becomes "5,9,".
        CellNote toggled = note.toggleNumber(9).toggleNumber(1);

        assertEquals("5,9,", toggled.serialize());
        assertEquals("1,5,", note.serialize());
        // Removing 3, which is not noted, changes nothing.
        assertEquals("5,", toggled.removeNumber(9).removeNumber(3).serialize());
        assertTrue(toggled.removeNumber(5).removeNumber(9).isEmpty());
        assertEquals("-", toggled.removeNumber(5).removeNumber(9).serialize());
    }
}
