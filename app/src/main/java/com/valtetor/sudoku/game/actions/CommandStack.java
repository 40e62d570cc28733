/*
 * Keeps the actions applied to one board in a deque, newest at the head, and applies each one as
 * it is added. saveState writes their text oldest first under one Bundle key. restoreState
 * rebuilds them against the same board without running them again.
 */
package com.valtetor.sudoku.game.actions;

import android.os.Bundle;

import com.valtetor.sudoku.game.CellCollection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;

/**
 * The actions applied to one board, newest last. It saves itself into the game's Bundle under a
 * key of its own.
 */
public class CommandStack {

    private static final String STATE_KEY = "commandStack";

    private final CellCollection cells;
    private final Deque<AbsAction> actions = new ArrayDeque<>();

    public CommandStack(CellCollection cells) {
        this.cells = cells;
    }

    /** Applies the action at once and keeps it. */
    public void execute(AbsAction action) {
        // The action is applied before it is kept, so an action whose execute throws is never
        // stored.
        action.execute();
        actions.push(action);
    }

    public void saveState(Bundle bundle) {
        ArrayList<String> saved = new ArrayList<>();
        // push adds at the head, so the descending iterator walks from the oldest action to the
        // newest.
        Iterator<AbsAction> oldestFirst = actions.descendingIterator();
        while (oldestFirst.hasNext()) {
            saved.add(oldestFirst.next().serialize());
        }
        bundle.putStringArrayList(STATE_KEY, saved);
    }

    /** Reads the actions back without applying them again: the board already holds them. */
    public void restoreState(Bundle bundle) {
        actions.clear();
        ArrayList<String> saved = bundle.getStringArrayList(STATE_KEY);
        if (saved != null) {
            for (String action : saved) {
                // Pushing in saved order puts the newest action back at the head, where execute
                // had left it.
                actions.push(AbsAction.deserialize(action, cells));
            }
        }
    }
}
