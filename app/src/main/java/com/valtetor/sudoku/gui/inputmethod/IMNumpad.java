/*
 * Acts on the board's selected cell: a number press goes to applyNumber for that cell, and a cell
 * tap itself changes nothing here.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.widget.LinearLayout;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.managers.TutorialMgr;

/**
 * Tap a cell, then a number: the number goes into the selected cell as a value, or as a note in
 * the panel's notes mode.
 */
public class IMNumpad extends InputMethod {

	private boolean sortedLayout;

	/** True: the numbers in a 3x3 block as on a phone; false: one row of five and one of four. */
	public void setSortedLayout(boolean sortedLayout) {
		// Takes effect only when the rows are rebuilt, after setNeedsRefresh(true).
		this.sortedLayout = sortedLayout;
	}

	@Override
	protected void buildNumberRows(LinearLayout parent) {
		// Unsorted, rows start at 1 and 6, giving 1-5 and 6-9, with the clear button added as the
		// fifth button of the second row; sorted, rows start at 1, 4 and 7, and the clear button
		// gets a fourth row of its own.
		int perRow = sortedLayout ? 3 : 5;
		LinearLayout row = null;
		for (int number = 1; number <= 9; number++) {
			if ((number - 1) % perRow == 0) {
				row = newRow(parent);
			}
			addNumberButton(row, number);
		}
		addNumberButton(sortedLayout ? newRow(parent) : row, 0);
	}

	@Override
	void onCellTapped(Cell cell) {
		// Tapping only selects the cell; the board keeps the selection.
	}

	@Override
	void onNumberClicked(int number) {
		applyNumber(board.getSelectedCell(), number);
	}

	@Override
	TutorialMgr.Tutorial getTutorial() {
		return TutorialMgr.Tutorial.NUMPAD;
	}
}
