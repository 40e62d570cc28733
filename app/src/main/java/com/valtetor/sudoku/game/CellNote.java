/*
 * Stores a cell's candidate numbers in a sorted, read-only set. Every edit copies the set, changes
 * the copy and wraps it in a new note, so one note may be shared by many cells, as EMPTY is. Text
 * round-trips through serialize and deserialize in ascending order.
 */
package com.valtetor.sudoku.game;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The candidate numbers noted in a cell. Immutable: each change returns a new note.
 * Its text is the numbers with a trailing comma each ("1,5,9,"), or "-" for no number.
 */
public class CellNote {

    public static final CellNote EMPTY = new CellNote();

    private final SortedSet<Integer> notedNumbers;

    public CellNote() {
        this(new TreeSet<Integer>());
    }

    private CellNote(SortedSet<Integer> notedNumbers) {
        // The wrapper stops callers of getNotedNumbers from changing the note in place.
        this.notedNumbers = Collections.unmodifiableSortedSet(notedNumbers);
    }

    public static CellNote deserialize(String note) {
        TreeSet<Integer> numbers = new TreeSet<>();
        // Null and "-" both give an empty note. The empty piece after the trailing comma is
        // skipped, so "1,5," reads as {1, 5}.
        if (note != null && !note.equals("-")) {
            for (String number : note.split(",")) {
                if (!number.isEmpty()) {
                    numbers.add(Integer.parseInt(number));
                }
            }
        }
        return new CellNote(numbers);
    }

    public String serialize() {
        if (notedNumbers.isEmpty()) {
            return "-";
        }
        StringBuilder sb = new StringBuilder();
        for (Integer number : notedNumbers) {
            sb.append(number).append(',');
        }
        return sb.toString();
    }

    public SortedSet<Integer> getNotedNumbers() {
        return notedNumbers;
    }

    public boolean isEmpty() {
        return notedNumbers.isEmpty();
    }

    public CellNote toggleNumber(int number) {
        TreeSet<Integer> numbers = new TreeSet<>(notedNumbers);
        // remove returns false when the number was absent, and the number is then added instead.
        // Toggling 5 in {1, 5} gives {1}, and toggling 3 gives {1, 3, 5}.
        if (!numbers.remove(number)) {
            numbers.add(number);
        }
        return new CellNote(numbers);
    }

    public CellNote removeNumber(int number) {
        TreeSet<Integer> numbers = new TreeSet<>(notedNumbers);
        numbers.remove(number);
        return new CellNote(numbers);
    }
}
