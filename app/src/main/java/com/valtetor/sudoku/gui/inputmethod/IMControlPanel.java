/*
 * Hosts the input methods of one game and routes input to the active one. initialize builds both
 * methods in Layout order, hooks the board's cell taps and the puzzle's change events to the
 * active method, and activates the layout chosen in the preferences. update rebuilds the panel's
 * views from the active method plus a control row whenever the method or a setting changes.
 * Tutorials reach the host only through the callbacks, so requests made before
 * setCallbacks_Listener are dropped, and that method asks again.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.gui.tools.SudokuBoard;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The panel under the board (id input_methods): it shows the active input method above a row with
 * the notes switch, the hint button and the switch to the other input method, and passes the
 * board's cell taps to the active method.
 */
public class IMControlPanel extends LinearLayout {

	public interface IMControlPanel_Callbacks {
		/** The tutorial of what the player is about to use is due. */
		void onShowTutorial(TutorialMgr.Tutorial tutorial);

		void onHintClick();

		void onHintLongClick();
	}

	/**
	 * Indexes follow InputMethod.Layout: 0 is the numpad and 1 the single-number input; the state
	 * persister casts index 1 to IMSingleNumber.
	 */
	private final List<InputMethod> inputMethods = new ArrayList<>();
	/**
	 * -1 until initialize activates a method; every use checks it before indexing the list.
	 */
	private int activeMethodIndex = -1;
	private boolean notesMode;
	private boolean locked;
	private IMControlPanel_Callbacks callbacks;
	private Button notesButton;
	private Button hintButton;
	/**
	 * Only one tutorial runnable is queued at a time; a newer request replaces it.
	 */
	private Runnable pendingTutorial;

	public IMControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** Creates the numpad (index 0) and the single-number input (index 1) for this game. */
	public void initialize(SudokuBoard board, SudokuGame game) {
		inputMethods.clear();
		inputMethods.add(new IMNumpad());
		inputMethods.add(new IMSingleNumber());
		for (InputMethod inputMethod : inputMethods) {
			inputMethod.initialize(getContext(), this, game, board);
		}
		board.setOnCellTappedListener(new SudokuBoard.OnCellTappedListener() {
			@Override
			public void onCellTapped(Cell cell) {
				// Taps are dropped while locked or before any method is active.
				if (!locked && activeMethodIndex >= 0) {
					inputMethods.get(activeMethodIndex).onCellTapped(cell);
				}
			}
		});
		game.getPuzzle().addOnChangeListener(new CellCollection.OnChangeListener() {
			@Override
			public void onChange() {
				// Keeps the shading of used-up numbers current after any change to the puzzle,
				// even while locked.
				if (activeMethodIndex >= 0) {
					inputMethods.get(activeMethodIndex).refreshButtons();
				}
			}
		});
		// Reset so that activateInputMethod does not return early when a second initialize picks
		// the same method; otherwise the panel would keep its old views.
		activeMethodIndex = -1;
		activateInputMethod(InputMethod.getSelected().ordinal());
	}

	/** Sets the callbacks and asks for the first tutorial that is due: gameplay, then the method's. */
	public void setCallbacks_Listener(IMControlPanel_Callbacks callbacks) {
		this.callbacks = callbacks;
		// Only one tutorial is asked for: the method's own tutorial waits while the gameplay one
		// is still due.
		if (TutorialMgr.shouldShowTutorial(TutorialMgr.Tutorial.GAMEPLAY)) {
			showTutorialIfDue(TutorialMgr.Tutorial.GAMEPLAY);
		} else if (activeMethodIndex >= 0) {
			showTutorialIfDue(inputMethods.get(activeMethodIndex).getTutorial());
		}
	}

	public InputMethod getInputMethod(int index) {
		return inputMethods.get(index);
	}

	public int getActiveMethodIndex() {
		return activeMethodIndex;
	}

	public void activateInputMethod(int index) {
		// Out-of-range indexes, such as -1, and the already active index change nothing.
		if (index < 0 || index >= inputMethods.size() || index == activeMethodIndex) {
			return;
		}
		activeMethodIndex = index;
		update();
		showTutorialIfDue(inputMethods.get(index).getTutorial());
	}

	/** Lays the panel out again after a setting changed. */
	public void update() {
		// This also detaches the method's cached view, which would otherwise still have this panel
		// as its parent when added again.
		removeAllViews();
		if (activeMethodIndex < 0) {
			return;
		}
		// The input method's rows and the control row share the panel's height evenly.
		LinearLayout inputView = (LinearLayout) inputMethods.get(activeMethodIndex).getInputView();
		// The weight is the method's row count and the control row weighs 1, so every row is
		// equally tall: the two-row numpad takes 2/3 of the height.
		addView(inputView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, inputView.getChildCount()));
		LinearLayout row = new LinearLayout(getContext());
		addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		notesButton = addButton(row, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!locked) {
					setNotesMode(!notesMode);
					if (notesMode) {
						showTutorialIfDue(TutorialMgr.Tutorial.NOTES);
					}
				}
			}
		});
		hintButton = addButton(row, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!locked && callbacks != null) {
					callbacks.onHintClick();
				}
			}
		});
		hintButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!locked && callbacks != null) {
					callbacks.onHintLongClick();
				}
				// Returning true consumes the long press, so the click listener does not also
				// fire.
				return true;
			}
		});
		Button switchButton = addButton(row, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!locked) {
					// Cycles through the methods: with two, 0 goes to 1 and 1 goes back to 0.
					activateInputMethod((activeMethodIndex + 1) % inputMethods.size());
				}
			}
		});
		switchButton.setText(R.string.im_switch);
		// Reapplied so the newly created buttons show the current notes state and hint count.
		setNotesMode(notesMode);
		updateHintButton();
	}

	private Button addButton(LinearLayout row, View.OnClickListener listener) {
		Button button = InputMethod.newButton(getContext(), listener);
		row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		return button;
	}

	void updateHintButton() {
		if (hintButton != null && activeMethodIndex >= 0) {
			int remaining = inputMethods.get(activeMethodIndex).remaining;
			String text = getContext().getString(R.string.im_hint);
			// The count is appended only when the active method holds 0 or more; for example,
			// remaining 5 gives the hint text plus " 5".
			hintButton.setText(remaining >= 0 ? text + " " + remaining : text);
		}
	}

	private void showTutorialIfDue(final TutorialMgr.Tutorial tutorial) {
		if (callbacks != null && TutorialMgr.shouldShowTutorial(tutorial)) {
			// Posted, so the tutorial opens once the screen that switched the method has settled.
			removeCallbacks(pendingTutorial);
			pendingTutorial = new Runnable() {
				@Override
				public void run() {
					callbacks.onShowTutorial(tutorial);
				}
			};
			post(pendingTutorial);
		}
	}

	boolean isNotesMode() {
		return notesMode;
	}

	void setNotesMode(boolean notesMode) {
		this.notesMode = notesMode;
		if (notesButton != null) {
			notesButton.setText(notesMode ? R.string.im_notesOn : R.string.im_notesOff);
			notesButton.setSelected(notesMode);
		}
	}

	boolean isLocked() {
		return locked;
	}

	/** While locked (pause, ad panels) the panel and the board taps change nothing. */
	public void setLocked(boolean locked) {
		// Only the flag is stored; taps and buttons check it at the moment they fire.
		this.locked = locked;
	}

	/** Drops pending work before the activity pauses. */
	public void pause() {
		removeCallbacks(pendingTutorial);
	}
}
