/*
 * Keeps one chosen number and applies it to each tapped cell. The number buttons change only the
 * choice, which is marked through isNumberChosen. The cell taps do the editing through
 * applyNumber.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.widget.LinearLayout;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.managers.TutorialMgr;

/**
 * Choose a number, then tap cells: each tapped cell gets that number as a value, or as a note in
 * the panel's notes mode. Tapping a cell that already holds the number clears it.
 */
public class IMSingleNumber extends InputMethod {

	/**
	 * Choosing 0 makes taps clear cells; no button is then marked, since refreshButtons marks only
	 * 1 to 9.
	 */
	private int selectedNumber = 1;

	/** Chooses the number that tapped cells get. */
	public void selectNumber(int number) {
		selectedNumber = number;
		// Needs initialize first, because the refresh reads the game's puzzle.
		refreshButtons();
	}

	int getSelectedNumber() {
		return selectedNumber;
	}

	@Override
	protected void buildNumberRows(LinearLayout parent) {
		LinearLayout row = newRow(parent);
		for (int number = 1; number <= 9; number++) {
			addNumberButton(row, number);
		}
		addNumberButton(row, 0);
	}

	@Override
	protected boolean isNumberChosen(int number) {
		return number == selectedNumber;
	}

	@Override
	void onCellTapped(Cell cell) {
		int number = selectedNumber;
		// With 4 chosen, tapping a cell that holds 4 sends 0 and clears it; in notes mode, 4 is
		// toggled as a note instead.
		if (cell != null && !controlPanel.isNotesMode() && cell.getValue() == number) {
			number = 0;
		}
		applyNumber(cell, number);
	}

	@Override
	void onNumberClicked(int number) {
		selectNumber(number);
	}

	@Override
	TutorialMgr.Tutorial getTutorial() {
		return TutorialMgr.Tutorial.SINGLE_NUMBER;
	}
}
