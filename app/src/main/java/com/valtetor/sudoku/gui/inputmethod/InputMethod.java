/*
 * Base for the panel's input methods, holding the shared state and the button logic. The panel
 * calls initialize, then getInputView, which builds the rows once through the subclass's
 * buildNumberRows and rebuilds them only when needsRefresh is set. Number button presses go to
 * onNumberClicked unless the panel is locked. Subclasses funnel their input into applyNumber,
 * which edits the cell through the game and refreshes the buttons. The static methods store the
 * default layout in the app's preferences.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.TutorialMgr;

/**
 * An input method of the {@link IMControlPanel}: rows of number buttons under the board.
 * Values and notes go through the game's own actions, so validation, mistakes and saving run as
 * the game has them.
 */
public abstract class InputMethod {

	/** The input layouts, in the order of the control panel. */
	public enum Layout {
		NUMPAD,
		SINGLE_NUMBER
	}

	private static final String LAYOUT_KEY = "spim_001";

	/** The input layout a new game starts with. */
	public static Layout getSelected() {
		int index = SoodexApp.getSpMgr().getInt(LAYOUT_KEY, 0);
		// A stored index that matches no layout falls back to the numpad.
		return (index >= 0 && index < Layout.values().length) ? Layout.values()[index] : Layout.NUMPAD;
	}

	/** A new default layout also drops the panel's saved active method, so the panel starts with it. */
	public static void setLayout(Layout layout) {
		SoodexApp.getSpMgr().putInt(LAYOUT_KEY, layout.ordinal());
		SoodexApp.getSpMgr().remove(IMControlPanelStatePersister.ACTIVE_METHOD_KEY);
	}

	protected Context context;
	protected IMControlPanel controlPanel;
	protected SudokuGame game;
	protected SudokuBoard board;
	/**
	 * Indexed by the number itself; slot 0 is the clear button, which is never shaded or marked.
	 */
	protected final Button[] numberButtons = new Button[10];
	protected boolean shadeNumbers = true;
	protected boolean showArrows;
	/**
	 * -1 leaves the hint button without a count.
	 */
	protected int remaining = -1;
	private LinearLayout inputView;
	/**
	 * True at the start so the first getInputView builds the rows; setNeedsRefresh makes the next
	 * call rebuild them, which is how sortedLayout and showArrows take effect.
	 */
	private boolean needsRefresh = true;

	void initialize(Context context, IMControlPanel controlPanel, SudokuGame game, SudokuBoard board) {
		this.context = context;
		this.controlPanel = controlPanel;
		this.game = game;
		this.board = board;
		needsRefresh = true;
	}

	/** The view of this input method, rebuilt first when a setting changed. */
	View getInputView() {
		if (inputView == null) {
			inputView = new LinearLayout(context);
			inputView.setOrientation(LinearLayout.VERTICAL);
		}
		if (needsRefresh) {
			needsRefresh = false;
			inputView.removeAllViews();
			buildNumberRows(inputView);
			if (showArrows) {
				addArrowRow(inputView);
			}
		}
		// Runs on every call, so the shading matches the puzzle even when the rows are reused.
		refreshButtons();
		return inputView;
	}

	/** Adds the rows of number buttons 1 to 9 and the clear button (0). */
	protected abstract void buildNumberRows(LinearLayout parent);

	/** A cell of the board was tapped while this input method is active. */
	abstract void onCellTapped(Cell cell);

	/** A number button was pressed; 0 is the clear button. */
	abstract void onNumberClicked(int number);

	/** The tutorial shown the first time this input method is used. */
	abstract TutorialMgr.Tutorial getTutorial();

	/** Whether the number's button shows as chosen. */
	protected boolean isNumberChosen(int number) {
		return false;
	}

	/** A row of buttons that shares the panel's width and height evenly with the other rows. */
	protected LinearLayout newRow(ViewGroup parent) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		return row;
	}

	protected Button addButton(LinearLayout row, String text, View.OnClickListener listener) {
		Button button = newButton(context, listener);
		button.setText(text);
		row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		return button;
	}

	/** A plain button without the minimum size of the theme, so the rows fit the panel. */
	static Button newButton(Context context, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setAllCaps(false);
		// Both the TextView and the View minimum heights are cleared so weight-sized rows can
		// shrink below the theme's button height.
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		button.setPadding(0, 0, 0, 0);
		button.setOnClickListener(listener);
		return button;
	}

	protected void addNumberButton(LinearLayout row, final int number) {
		numberButtons[number] = addButton(row, number == 0 ? "\u2715" : String.valueOf(number), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Presses during a lock are ignored.
				if (!controlPanel.isLocked()) {
					onNumberClicked(number);
				}
			}
		});
	}

	private void addArrowRow(LinearLayout parent) {
		LinearLayout row = newRow(parent);
		String[] arrows = {"\u2190", "\u2191", "\u2193", "\u2192"};
		// Each move is a row offset followed by a column offset, in the same order as the arrow
		// labels; the board is given the selected cell's position plus that offset.
		final int[][] moves = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
		for (int i = 0; i < arrows.length; i++) {
			final int[] move = moves[i];
			addButton(row, arrows[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Cell cell = board.getSelectedCell();
					if (!controlPanel.isLocked() && cell != null) {
						board.selectCell(cell.getRowIndex() + move[0], cell.getColumnIndex() + move[1]);
					}
				}
			});
		}
	}

	/** Shades the numbers placed nine times and marks the chosen one. */
	void refreshButtons() {
		int[] placed = new int[10];
		CellCollection cells = game.getPuzzle();
		for (int row = 0; row < 9; row++) {
			for (int col = 0; col < 9; col++) {
				// Empty cells count in slot 0, so getValue must return 0 to 9 here.
				placed[cells.getCell(row, col).getValue()]++;
			}
		}
		for (int number = 1; number <= 9; number++) {
			Button button = numberButtons[number];
			if (button != null) {
				// A number placed at least nine times is dimmed to 0.3 alpha; with all nine 5s on
				// the board, the 5 button fades.
				button.setAlpha(shadeNumbers && placed[number] >= 9 ? 0.3f : 1f);
				button.setSelected(isNumberChosen(number));
			}
		}
	}

	/** Sets a value, or toggles a note in the panel's notes mode, through the game. */
	protected void applyNumber(Cell cell, int number) {
		// No selected cell, or a cell that is not editable, leaves the puzzle untouched.
		if (cell == null || !cell.isEditable()) {
			return;
		}
		// The clear button (0) always clears the value, even in notes mode, since only numbers 1
		// to 9 toggle notes.
		if (controlPanel.isNotesMode() && number > 0) {
			game.addNoteAction(cell, cell.getNote().toggleNumber(number));
		} else {
			game.setCellValue(cell, number);
		}
		// Refreshed right away so the shading follows the edit.
		refreshButtons();
	}

	public void setNeedsRefresh(boolean needsRefresh) {
		this.needsRefresh = needsRefresh;
	}

	public void setShadeNumbers(boolean shadeNumbers) {
		this.shadeNumbers = shadeNumbers;
	}

	public void setShowArrows(boolean showArrows) {
		this.showArrows = showArrows;
	}

	/** Shows the coins a quick hint costs on the hint button; -1 hides it. */
	public void setRemaining(int remaining) {
		this.remaining = remaining;
		// Needs initialize first, since it reaches the control panel.
		controlPanel.updateHintButton();
	}
}
