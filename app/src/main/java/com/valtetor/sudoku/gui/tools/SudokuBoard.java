package com.valtetor.sudoku.gui.tools;

import android.content.Context;
import android.util.AttributeSet;

import com.valtetor.sudoku.game.SudokuGame;

/**
 * The game's board: draws the values, notes, selection and conflicts of a {@link SudokuGame}
 * and passes cell taps and key input to the game. It is the tutorial's board on no tutorial step.
 * 
 */
public class SudokuBoard extends SudokuBoardTutorial {

	public SudokuBoard(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Step 0 loads no tutorial board and draws no step colours or bars
		setTutorialStep(0);
	}
}
