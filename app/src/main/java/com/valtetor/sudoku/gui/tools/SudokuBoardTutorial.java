package com.valtetor.sudoku.gui.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.valtetor.sudoku.R;
import com.valtetor.sudoku.game.Cell;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.CellNote;
import com.valtetor.sudoku.game.SudokuGame;


/**
 * View for rendering an instance of {@link CellCollection}.
 * 
 */
public class SudokuBoardTutorial extends View {

	/** Attributes */
	private CellCollection cells;
	private Context context;
	private float cellHeight, cellWidth, noteOffsetY;
	private int digitOffsetX, digitOffsetY, lineWidth;
	
	private boolean 
		highlightConflictNotes, 
		highlightRegions, 
		highlightSameValues, 
		highlightWrongVals, 
		readOnly;
	
	private Paint 
		conflictBackgroundPaint, 
		conflictTextPaint, 
		highlightNotePaint, 
		highlightTextPaint, 
		lineColorPaint, 
		noteTextPaint, 
		readOnlyBackgroundPaint, 
		readOnlyTextPaint, 
		sectorLinePaint, 
		secondaryBackgroundPaint, 
		selectedBackgroundPaint, 
		textPaint, 
		touchedBackgroundPaint, 
		wrongNotePaint, 
		wrongTextPaint;

	/**
	 * touchedCell drives the row, column and box highlight. selectedCell drives the selection
	 * background and same-value highlighting.
	 */
	private Cell 
		touchedCell,  
		selectedCell;
	
	private OnCellSelectedListener 
		onCellSelectedListener;
	
	private OnCellTappedListener 
		onCellTappedListener;
	private SudokuGame  
		game;
	
	private int tutorialStep;

	/**
	 * A callback for when a {@link Cell} is selected.
	 */
	public interface OnCellSelectedListener {
		void onCellSelected(Cell cell);
	}

	/**
	 * A callback for when a {@link Cell} is tapped.
	 */
	public interface OnCellTappedListener {
		void onCellTapped(Cell cell);
	}

	public SudokuBoardTutorial(Context context, AttributeSet attrs) {
		super(context, attrs);
		readOnly					= false;
		highlightWrongVals 			= true;
		highlightRegions 			= true;
		highlightConflictNotes 		= true;
		highlightSameValues 		= true;
		// Starts on step 1, but cells stay null until setTutorialStep or setCells runs. Until then
		// onDraw draws only backgrounds and lines.
		tutorialStep = 1;
		
		// Load context reference
		this.context = context;

		// This allows us to have our own key event handling
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Create the paints we need to draw with
		lineColorPaint 				= new Paint();
		sectorLinePaint 			= new Paint();
		textPaint 					= new Paint();
		readOnlyTextPaint 			= new Paint();
		highlightTextPaint 			= new Paint();
		conflictTextPaint 			= new Paint();
		wrongTextPaint 				= new Paint();
		noteTextPaint 				= new Paint();
		wrongNotePaint 				= new Paint();
		highlightNotePaint 			= new Paint();
		secondaryBackgroundPaint 	= new Paint();
		readOnlyBackgroundPaint 	= new Paint();
		touchedBackgroundPaint 		= new Paint();
		selectedBackgroundPaint 	= new Paint();
		conflictBackgroundPaint 		= new Paint();

		// Typeface loading from assets is skipped in the layout editor preview. Paints then keep
		// the default typeface.
		if (!isInEditMode()) {
			final Typeface tf = Typeface.createFromAsset(context.getAssets(), getFontAsset());
			
			// Font
			textPaint.setTypeface(tf);
			readOnlyTextPaint.setTypeface(tf);
			highlightTextPaint.setTypeface(tf);
			conflictTextPaint.setTypeface(tf);
			wrongTextPaint.setTypeface(tf);
			noteTextPaint.setTypeface(tf);
			wrongNotePaint.setTypeface(tf);
			highlightNotePaint.setTypeface(tf);
		}
		
		textPaint.setAntiAlias(true);
		readOnlyTextPaint.setAntiAlias(true);
		highlightTextPaint.setAntiAlias(true);
		conflictTextPaint.setAntiAlias(true);
		wrongTextPaint.setAntiAlias(true);
		noteTextPaint.setAntiAlias(true);
		wrongNotePaint.setAntiAlias(true);
		highlightNotePaint.setAntiAlias(true);

		// Colors
		wrongNotePaint.setColor(Color.RED);
		wrongTextPaint.setColor(Color.RED);
		conflictTextPaint.setColor(Color.WHITE);
		conflictBackgroundPaint.setColor(Color.parseColor("#803232"));

		// Indices are positions in the SudokuBoard styleable array. Each default applies when the
		// attribute is absent.
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.SudokuBoard);

		setLineColor(attributes.getColor(R.styleable.SudokuBoard_lineColor,						Color.BLACK));
		setSectorLineColor(attributes.getColor(R.styleable.SudokuBoard_sectorLineColor,			Color.BLACK));
		setTextColor(attributes.getColor(R.styleable.SudokuBoard_textColor,						Color.BLACK));
		setTextColorReadOnly(attributes.getColor(R.styleable.SudokuBoard_textColorReadOnly,		Color.BLACK));
		setTextColorHighlighted(attributes.getColor(R.styleable.SudokuBoard_textColorHighlighted,	Color.WHITE));
		setTextColorNote(attributes.getColor(R.styleable.SudokuBoard_textColorNote,				Color.BLACK));

		setBackgroundColor(attributes.getColor(R.styleable.SudokuBoard_backgroundColor,			Color.WHITE));
		setBackgroundColorSecondary(attributes.getColor(R.styleable.SudokuBoard_backgroundColorSecondary,	Color.TRANSPARENT));
		setBackgroundColorReadOnly(attributes.getColor(R.styleable.SudokuBoard_backgroundColorReadOnly,	Color.TRANSPARENT));
		setBackgroundColorTouched(attributes.getColor(R.styleable.SudokuBoard_backgroundColorTouched,		Color.rgb(50, 50, 255)));
		setBackgroundColorSelected(attributes.getColor(R.styleable.SudokuBoard_backgroundColorSelected,	Color.YELLOW));

		// The TypedArray must be recycled once its values are read.
		attributes.recycle();
	}

	/**
	 * Based off of the size of the canvas change, update the line width we use to render the board.
	 * 
	 * @param width the newly measured canvas width in pixels
	 * @param height the newly measured canvas height in pixels
	 */
	private void computeLineWidth(int width, int height) {
		// The height/width determine which line width we're going to look at
		if (width >= height) {
			width = height;
		}
		
		final float sd 	=  getContext().getResources().getDisplayMetrics().density;
		final float sdp = (width / sd);
		
		// Phones with smaller screens should go ahead and set a lower line width
		if (sdp > 150) {
			lineWidth = (int) (3 * sd);
		} else {
			lineWidth = (int) (2 * sd);
		}
	}

	/**
	 * Takes a pixel position (as denoted by a touch event) and returns the Cell that that touch event
	 * corresponds to on our view.
	 * 
	 * @param x the pixel x position
	 * @param y the pixel y position
	 * @return the corresponding Cell, or null if outside the range
	 */
	private Cell cellAt(int x, int y) {
		// Coordinates become relative to the grid's top-left corner before dividing by the cell
		// size. Anything outside the 9x9 range yields null; cells must be non-null.
		x -= getPaddingLeft();
		y -= getPaddingTop();
		final int row 		= (int) (y / cellHeight);
		final int column	= (int) (x / cellWidth);

		if (column >= 0 && column < 9 && row >= 0 && row < 9) {
			return cells.getCell(row, column);
		} 
		
		return null;
	}

	/**
	 * Checks whether the value can be placed in the given cell.
	 * 
	 * @param row the row to check
	 * @param col the column to check
	 * @param val the value to check
	 */
	private boolean canPlaceValue(int row, int col, int val) {
		// Check the value doesn't already exist elsewhere in that row or column
		for (int i = 0; i < 9; i++) {
			// Check for rows
			if (cells.getCell(row, i).getValue() == val)
				return false;
			
			// Check for columns
			if (cells.getCell(i, col).getValue() == val) {
				return false;
			}
		}

		// It doesn't exist in the row or column, so now just check the cell's sector
		return !cells.getCell(row, col).getSector().containsValue(val);
	}
	
	/**
	 * Assigns cells directly instead of through setCells, so no change listener is attached to
	 * these boards. Steps outside 1 to 8 leave the current cells as they are.
	 */
	private void loadTutorialBoard() {
		String data = "";
		
		switch (tutorialStep) {
		
		// --------------------- Tutorial 1 --------------------- //
		
		case 1: 
			data = "version: 1\n";
			
			data += "1|-|1|2|-|1|3|-|1|4|-|1|5|-|1|6|-|1|7|-|1|8|-|1|9|-|1|2|-|1|1|-|1|0|-|0|0|-|0|2|-|1|0|-|0|0|-|0|3|-|1|0|-|0|3|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|4|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|5|-|1|4|-|1|0|-|0|0|-|0|5|-|1|0|-|0|0|-|0|6|-|1|0|-|0|6|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|7|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|8|-|1|7|-|1|0|-|0|0|-|0|8|-|1|0|-|0|0|-|0|9|-|1|0|-|0|9|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|";
			
			cells = CellCollection.deserialize(data);
			
			break;
		
		// --------------------- Tutorial 2 --------------------- //
			
		case 2:
			data = "version: 1\n";
			
			data += "8|-|1|0|-|0|0|-|0|9|-|1|5|-|1|0|-|0|0|-|0|4|-|1|3|-|1|0|-|0|4|-|1|7|-|1|0|-|0|8|-|1|6|-|1|0|-|0|1|-|1|0|-|0|5|-|1|0|-|0|3|-|1|0|-|0|0|-|0|7|-|1|2|-|1|8|-|1|0|-|0|7|-|1|3|-|1|5|-|1|0|-|0|0|-|0|4|-|1|0|-|0|9|-|1|0|-|0|1|-|1|6|-|1|0|-|0|5|-|1|0|-|0|3|-|1|8|-|1|0|-|0|0|-|0|0|-|0|0|-|0|1|-|1|0|-|0|9|-|1|3|-|1|5|-|1|7|-|1|0|-|0|5|-|1|8|-|1|6|-|1|9|-|1|0|-|0|4|-|1|0|-|0|0|-|1|9|-|1|0|-|0|4|-|1|0|-|0|3|-|1|0|-|0|1|-|1|0|-|0|8|-|1|0|-|0|0|-|0|1|-|1|2|-|1|4|-|1|0|-|0|0|-|0|0|-|0|5|-|1|";
			
			cells = CellCollection.deserialize(data);
			break;
				
		// --------------------- Tutorial 3 --------------------- //
		case 3: 
			data = "version: 1\n";
			
			data += "8|-|1|1|-|0|6|-|0|9|-|1|5|-|1|2|-|0|7|-|0|4|-|1|3|-|1|2|-|0|4|-|1|7|-|1|3|-|0|8|-|1|6|-|1|5|-|0|1|-|1|9|-|0|5|-|1|9|-|0|3|-|1|4|-|0|1|-|0|7|-|1|2|-|1|8|-|1|6|-|0|7|-|1|3|-|1|5|-|1|8|-|0|2|-|0|4|-|1|6|-|0|9|-|1|1|-|0|1|-|1|6|-|1|9|-|0|5|-|1|7|-|0|3|-|1|8|-|1|2|-|0|4|-|0|4|-|0|8|-|0|2|-|0|1|-|1|6|-|0|9|-|1|3|-|1|5|-|1|7|-|1|3|-|0|5|-|1|8|-|1|6|-|1|9|-|1|1|-|0|4|-|1|7|-|1|2|-|1|9|-|1|2|-|0|4|-|1|7|-|0|3|-|1|5|-|0|1|-|1|6|-|0|8|-|1|6|-|0|7|-|0|1|-|1|2|-|1|4|-|1|8|-|0|9|-|0|3|-|0|5|-|1|";
			
			cells = CellCollection.deserialize(data);
			break;
			
		// --------------------- Tutorial 4 --------------------- //
			
		case 4:
			data = "version: 1\n";
			
			data += "8|-|1|0|-|0|0|-|0|9|-|1|5|-|1|0|-|0|0|-|0|4|-|1|3|-|1|0|-|0|4|-|1|7|-|1|0|-|0|8|-|1|6|-|1|0|-|0|1|-|1|0|-|0|5|-|1|0|-|0|3|-|1|0|-|0|0|-|0|7|-|1|2|-|1|8|-|1|0|-|0|7|-|1|3|-|1|5|-|1|0|-|0|0|-|0|4|-|1|0|-|0|9|-|1|0|-|0|1|-|1|6|-|1|0|-|0|5|-|1|0|-|0|3|-|1|8|-|1|0|-|0|0|-|0|0|-|0|0|-|0|1|-|1|0|-|0|9|-|1|3|-|1|5|-|1|7|-|1|0|-|0|5|-|1|8|-|1|6|-|1|9|-|1|0|-|0|4|-|1|0|-|0|0|-|1|9|-|1|0|-|0|4|-|1|0|-|0|3|-|1|0|-|0|1|-|1|0|-|0|8|-|1|0|-|0|0|-|0|1|-|1|2|-|1|4|-|1|0|-|0|0|-|0|0|-|0|5|-|1|";
			
			cells = CellCollection.deserialize(data);
			break;
			
		// --------------------- Tutorial 5 --------------------- //
		case 5:
			data = "version: 1\n";
			
			data += "2|-|1|0|-|0|6|-|1|3|-|1|7|-|1|4|-|1|5|-|1|9|-|1|8|-|1|0|-|0|4|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|9|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|3|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|6|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|8|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|5|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|2|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|7|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|";
			
			// Steps 5 to 8 also pre-select a cell. That sets touchedCell too, so its row, column
			// and box highlight shows at once, and both listeners fire.
			cells = CellCollection.deserialize(data);
			this.setSelectedCell(cells.getCell(0,1));
			break;
				
		// --------------------- Tutorial 6 --------------------- //
		case 6:
			data = "version: 1\n";
			
			data += "0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|7|-|1|3|-|1|5|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|6|-|1|9|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|4|-|1|8|-|1|2|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|";
			
			cells = CellCollection.deserialize(data);
			this.setSelectedCell(cells.getCell(4,0));
			break;
				
		// --------------------- Tutorial 7 --------------------- //
		case 7:
			data = "version: 1\n";
			
			data += "0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|6|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|7|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|4|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|3|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|9|-|1|0|-|0|0|-|0|0|-|0|0|-|0|5|-|1|8|-|1|6|-|1|9|-|1|0|-|0|4|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|3|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|2|-|1|4|-|1|0|-|0|0|-|0|0|-|0|0|-|0|";
			
			cells = CellCollection.deserialize(data);
			this.setSelectedCell(cells.getCell(6,5));
			break;

			// --------------------- Tutorial 8 --------------------- //
		case 8:
			data = "version: 1\n";
			
			data += "0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|4|-|1|3|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|1|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|2|-|1|8|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|9|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|8|-|1|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|0|-|0|3|-|1|5|-|1|7|-|1|0|-|0|5|-|1|8|-|1|6|-|1|9|-|1|0|-|0|4|-|1|0|-|0|0|-|0|9|-|1|0|-|0|4|-|1|0|-|0|3|-|1|0|-|0|1|-|1|0|-|0|8|-|1|0|-|0|0|-|0|1|-|1|2|-|1|4|-|1|0|-|0|0|-|0|0|-|0|5|-|1|";
			
			
			cells = CellCollection.deserialize(data);
			this.setSelectedCell(cells.getCell(8,6));
			break;
		}
	}

	/**
	 * Move the existing selection based on the given coordinates, constrained by the size of our
	 * {@link CellCollection}.
	 * 
	 * @param dx the delta to move in the x direction (+1 = right)
	 * @param dy the delta to move in the y direction (+1 = down)
	 * @return true if the selection was moved, or false if it could not
	 */
	private boolean moveSelection(int dx, int dy) {
		// With no current selection the deltas are ignored and the cell at (0,0) is chosen. An
		// off-grid target leaves the selection unchanged and returns false.
		int row = 0, column = 0;

		if (selectedCell != null) {
			row = selectedCell.getRowIndex() + dy;
			column = selectedCell.getColumnIndex() + dx;
		}

		return selectCell(row, column);
	}

	/**
	 * Get the name of the font asset file
	 * 
	 * @return Name of the font asset file
	 */
	private String getFontAsset() {
		return "fonts/board.ttf";
	}

	/**
	 * Reload the internal typeface object
	 */
	private void reloadTypeface() {
		if (!isInEditMode()
				&& context != null) {
			// Reload the typeface
			final Typeface tf = Typeface.createFromAsset(context.getAssets(), getFontAsset());
			
			// Font
			textPaint.setTypeface(tf);
			readOnlyTextPaint.setTypeface(tf);
			highlightTextPaint.setTypeface(tf);
			conflictTextPaint.setTypeface(tf);
			wrongTextPaint.setTypeface(tf);
			noteTextPaint.setTypeface(tf);
			wrongNotePaint.setTypeface(tf);
			highlightNotePaint.setTypeface(tf);
		}
	}

	/**
	 * Helper method to apply the specified note to the given cell, if the cell is unlocked.
	 * 
	 * @param cell the cell to apply the note to
	 * @param note the note to apply to the cell
	 */
	private void applyNote(Cell cell, CellNote note) {
		// Make sure the cell is unlocked
		if (cell.isEditable()) {
			if (game != null) {
				// We have a game attached, so apply the note through that to keep consistent
				game.addNoteAction(cell, note);
			} else {
				// No game attached, so just apply it to the cell
				cell.setNote(note);
			}
		}
	}

	/**
	 * Helper method to apply the specified value to the given cell, if the cell is unlocked.
	 * 
	 * @param cell the cell to apply the value to
	 * @param value the value to apply to the cell
	 */
	private void applyValue(Cell cell, int value) {
		// Make sure the cell is unlocked
		if (cell.isEditable()) {
			if (game != null) {
				// We have a game attached, so apply the value through that to keep consistent
				game.setCellValue(cell, value);
			} else {
				// No game attached, so just apply it to the cell
				cell.setValue(value);
			}
		}
	}

	/**
	 * Highlight the next cell, as if you pressed the right-arrow key.  If at the end, move to the
	 * very first cell on the Board when there isn't anywhere else to go.
	 */
	public void moveToNextCell() {
		// Wraps to the start of the next row, then to (0,0) after the last cell. selectedCell is
		// non-null in the inner call, because with no selection moveSelection always succeeds at
		// (0,0).
		if (!moveSelection(1, 0)) {
			if (!selectCell(selectedCell.getRowIndex() + 1, 0)) {
				selectCell(0, 0);
			}
		}

		postInvalidate();
	}

	/**
	 * Update the currently selected cell based on the given coordinates, constrained by the size of
	 * our {@link CellCollection}.
	 * 
	 * @param row the new row
	 * @param col the new col
	 * @return true if the row/col tuple was selected, or false if it was outside the range
	 */
	public boolean selectCell(int row, int col) {
		if (col >= 0 && col < 9 && row >= 0 && row < 9) {
			this.selectedCell = cells.getCell(row, col);
			notifyCellSelected(this.selectedCell);
			postInvalidate();
			return true;
		}

		return false;
	}
		
	/**
	 * See {@link #setBackgroundColorReadOnly(int)}.
	 * 
	 * @return the current background color of read-only cells
	 */
	public int getBackgroundColorReadOnly() {
		return readOnlyBackgroundPaint.getColor();
	}
	
	/**
	 * See {@link #setBackgroundColorSecondary(int)}.
	 * 
	 * @return the current background color of secondary, non-read-only cells
	 */
	public int getBackgroundColorSecondary() {
		return secondaryBackgroundPaint.getColor();
	}
	
	/**
	 * See {@link #setBackgroundColorSelected(int)}.
	 * 
	 * @return the current background color of the selected cell
	 */
	public int getBackgroundColorSelected() {
		return selectedBackgroundPaint.getColor();
	}
	
	/**
	 * See {@link #setBackgroundColorTouched(int)}.
	 * 
	 * @return the current background color of the touched cells
	 */
	public int getBackgroundColorTouched() {
		return touchedBackgroundPaint.getColor();
	}
	
	/**
	 * See {@link #setCells(CellCollection)}.
	 * 
	 * @return the current {@link CellCollection} being displayed by this view
	 */
	public CellCollection getCells() {
		return cells;
	}

	/**
	 * See {@link #setHighlightWrongVals(boolean)}.
	 * 
	 * @return whether to highlight a value that is not a solution
	 */
	public boolean getHighlightWrongVals() {
		return highlightWrongVals;
	}

	/**
	 * See {@link #setLineColor(int)}.
	 * 
	 * @return the current line color
	 */
	public int getLineColor() {
		return lineColorPaint.getColor();
	}

	/**
	 * See {@link #setSectorLineColor(int)}.
	 * 
	 * @return the current sector line color
	 */
	public int getSectorLineColor() {
		return sectorLinePaint.getColor();
	}

	/**
	 * The currently selected instance of Cell.
	 * 
	 * @return current selected Cell
	 */
	public Cell getSelectedCell() {
		return selectedCell;
	}

	/**
	 * See {@link #setTextColor(int)}.
	 * 
	 * @return the current text color
	 */
	public int getTextColor() {
		return textPaint.getColor();
	}

	/**
	 * See {@link #setTextColorHighlighted(int)}.
	 * 
	 * @return the current text color of the selected cell
	 */
	public int getTextColorHighlighted() {
		return highlightTextPaint.getColor();
	}

	/**
	 * See {@link #setTextColorNote(int)}.
	 * 
	 * @return the current note text color
	 */
	public int getTextColorNote() {
		return noteTextPaint.getColor();
	}

	/**
	 * See {@link #setTextColorReadOnly(int)}.
	 * 
	 * @return the current text color of read-only cells
	 */
	public int getTextColorReadOnly() {
		return readOnlyTextPaint.getColor();
	}

	/**
	 * Notify any registered {@link OnCellSelectedListener} for when the cell is selected.
	 * 
	 * @param cell the newly selected cell
	 */
	protected void notifyCellSelected(Cell cell) {
		if (onCellSelectedListener != null) {
			onCellSelectedListener.onCellSelected(cell);
		}
	}

	/**
	 * Notify any registered {@link OnCellTappedListener} for when the cell is tapped.
	 * 
	 * @param cell the tapped cell
	 */
	protected void notifyCellTapped(Cell cell) {
		if (onCellTappedListener != null) {
			onCellTappedListener.onCellTapped(cell);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Get the the indices based off the padding
		final int right 	= getWidth() - getPaddingRight();
		final int bottom 	= getHeight() - getPaddingBottom();
		final int left 		= getPaddingLeft();
		final int top 		= getPaddingTop();
		
		// First, draw the secondary background if a color is set
		// This lies beneath everything else
		if (secondaryBackgroundPaint.getColor() != Color.TRANSPARENT) {
			// Top-middle sector
			canvas.drawRect(cellWidth * 3, 0, cellWidth * 6, cellHeight * 3, secondaryBackgroundPaint);
			
			// Middle-left sector
			canvas.drawRect(0, cellHeight * 3, cellWidth * 3, cellHeight * 6, secondaryBackgroundPaint);
			
			// Middle-right sector
			canvas.drawRect(cellWidth * 6, cellHeight * 3, cellWidth * 9, cellHeight * 6, secondaryBackgroundPaint);
			
			// Bottom-middle sector
			canvas.drawRect(cellWidth * 3, cellHeight * 6, cellWidth * 6, cellHeight * 9, secondaryBackgroundPaint);	
		}
		
		if (cells != null) {
			// Only draw the background of a read-only cell if a read-only cell
			// background is provided
			final boolean drawReadOnlyBg = readOnlyBackgroundPaint.getColor() != Color.TRANSPARENT;
			final float fontBaseline = textPaint.ascent();
			final float noteBaseline = noteTextPaint.ascent();
			
			// Basic numbers and notes, with red hints
			final float noteGridSize = cellWidth / 3;
			
			// Draw the current touched row/col if set
			if (highlightRegions) {
				// Row, column and box highlights appear only for an empty touched cell. A filled
				// cell shows none of them.
				if (touchedCell != null
						&& touchedCell.getValue() == 0) {
					
					// Highlight rows and columns
					int l, t;

					// Column
					l = Math.round(touchedCell.getColumnIndex() * cellWidth) + left;
					t = top;
					
					canvas.drawRect(l, t, l + cellWidth, bottom, touchedBackgroundPaint);

					// Row
					l = left;
					t = Math.round(touchedCell.getRowIndex() * cellHeight) + top;
					
					canvas.drawRect(l, t, right, t + cellHeight, touchedBackgroundPaint);
				}
			}
					
			// Highlight regions
			if (highlightRegions) {
				// 3x3 region 
				if (touchedCell != null
						&& touchedCell.getValue() == 0) {
					int l, t;
					
					// 3x3 region
					l = Math.round((int) (touchedCell.getColumnIndex() / 3d) * (cellWidth * 3)) + left;
					t = Math.round((int) (touchedCell.getRowIndex() / 3d) * (cellHeight * 3)) + top;
					
					canvas.drawRect(l, t, l + (cellWidth * 3), t + (cellHeight * 3), touchedBackgroundPaint);
				}
			}

			// Draw the current selection if set
			if (!readOnly) {
				if (selectedCell != null) {
					int l = Math.round(selectedCell.getColumnIndex() * cellWidth) + left;
					int t = Math.round(selectedCell.getRowIndex() * cellHeight) + top;

					canvas.drawRect(l, t, l + cellWidth, t + cellHeight, selectedBackgroundPaint);
				}
			}
			
			for (int rowCounter = 0; rowCounter < 9; rowCounter++) {
				for (int colCounter = 0; colCounter < 9; colCounter++) {
					Cell cell = cells.getCell(rowCounter, colCounter);
					
					int l = Math.round(colCounter * cellWidth + left);
					int t = Math.round(rowCounter * cellHeight + top);
					
					// Only draw the background of the read-only cell if
					// a read-only cell background is provided
					if (!cell.isEditable() && drawReadOnlyBg) {
						if (readOnlyBackgroundPaint.getColor() != Color.TRANSPARENT) {
							canvas.drawRect(l, t, l + cellWidth, t + cellHeight, readOnlyBackgroundPaint);
						}
					}
					
					final int val = cell.getValue();

					if (val != 0) {
						// Value has been set
						Paint valuePaint = null;
						
						if (cell.isEditable()) {
							// Copies the shared paint so the per-step colours below never change
							// textPaint or readOnlyTextPaint for later cells.
							valuePaint = new Paint(textPaint);
						} else {
							valuePaint = new Paint(readOnlyTextPaint);
						}
						
						switch (tutorialStep) {
						// Step 1 colours given digits in a fixed order of precedence. Column 0
						// comes first, so cell (0,0) takes sdx_tutorial_rows. Row 0 comes next,
						// then the centre cell of each 3x3 box (rows and columns 1, 4, 7).
						case 1:
							if(cell.getColumnIndex() == 0) {
								valuePaint.setColor(getResources().getColor(com.valtetor.sudoku2.R.color.sdx_tutorial_rows));
							} else if (cell.getRowIndex() == 0) {
								valuePaint.setColor(getResources().getColor(com.valtetor.sudoku2.R.color.sdx_tutorial_cols));
							} else if ((cell.getRowIndex() == 1 && cell.getColumnIndex() == 1) || (cell.getRowIndex() == 1 && cell.getColumnIndex() == 4) || (cell.getRowIndex() == 1 && cell.getColumnIndex() == 7)
									|| (cell.getRowIndex() == 4 && cell.getColumnIndex() == 1) || (cell.getRowIndex() == 4 && cell.getColumnIndex() == 4) || (cell.getRowIndex() == 4 && cell.getColumnIndex() == 7)
									|| (cell.getRowIndex() == 7 && cell.getColumnIndex() == 1) || (cell.getRowIndex() == 7 && cell.getColumnIndex() == 4) || (cell.getRowIndex() == 7 && cell.getColumnIndex() == 7)) {
								valuePaint.setColor(getResources().getColor(com.valtetor.sudoku2.R.color.sdx_tutorial_regions));
							}
							break;
							
						case 8:
							if (val == 9) {
								valuePaint = highlightTextPaint;
							}
							break;

						}
						
						// Check if this value should be highlighted
						if (selectedCell != null
								&& highlightSameValues
								&& selectedCell.getValue() == val) {
							// Same value, so highlight it
							l = Math.round(cell.getColumnIndex() * cellWidth) + left;
							t = Math.round(cell.getRowIndex() * cellHeight) + top;

							// Check if we highlight if the value is a solution value (yes we do!)
							if (highlightWrongVals
									&& !cell.isValid()) {
								// Not a solution value, so highlight as a wrong value
								canvas.drawRect(l, t, l + cellWidth, t + cellHeight, conflictBackgroundPaint);
								valuePaint = conflictTextPaint;
							} else {
								// A solution value, so highlight normally
								canvas.drawRect(l, t, l + cellWidth, t + cellHeight, selectedBackgroundPaint);
								valuePaint = highlightTextPaint;
							}
						} else if (highlightWrongVals
								&& !cell.isValid()) {
							// Draw this value as a wrong value
							valuePaint = wrongTextPaint;
						}

						// Draw the value
						canvas.drawText(Integer.toString(val), l + digitOffsetX, t + digitOffsetY - fontBaseline, valuePaint);
						
					} else {
						// No value has been set, so draw any notes
						if (!cell.getNote().isEmpty()) {
							// Notes have been set for this cell
							for (Integer note : cell.getNote().getNotedNumbers()) {
								// Notes 1 to 9 map onto a 3x3 grid inside the cell. Note 5 has
								// index 4, so it goes in column 1, row 1 (the centre); note 7 goes
								// in column 0, row 2.
								int noteIndex = note - 1;
								
								int xAdjust = noteIndex % 3;
								int yAdjust = noteIndex / 3;
								
								Paint notePaint = noteTextPaint;
								
								// canPlaceValue scans the whole row, column and sector of this
								// cell. The note is shown as wrong when that digit is already
								// placed anywhere there.
								if (highlightConflictNotes
										&& !canPlaceValue(rowCounter, colCounter, note)) {
									// Not possible to apply the value, so highlight it like a wrong note
									notePaint = wrongNotePaint;
								}
								
								if (selectedCell != null
										&& highlightSameValues
										&& selectedCell.getValue() == note) {
									// Same value, so highlight the note
									canvas.drawRect(l + (xAdjust * noteGridSize), t + (yAdjust * noteGridSize), l + (xAdjust * noteGridSize) + noteGridSize
											, t + (yAdjust * noteGridSize) + noteGridSize, selectedBackgroundPaint);
									notePaint = highlightNotePaint;
								} 
								
								// Draw the note
								canvas.drawText(Integer.toString(note), l + (xAdjust * noteGridSize) + 2, t + noteOffsetY - noteBaseline + (yAdjust * noteGridSize) - 1, notePaint);
							}
						}
					}
				}
			}
		}
			
		// Draw the grid lines
		for (int i = 0; i <= 9; i++) {
			final float x = i * cellWidth + left;
			canvas.drawLine(x, top, x, bottom, lineColorPaint);
		}
		for (int i = 0; i <= 9; i++) {
			final float y = i * cellHeight + top;
			canvas.drawLine(left, y, right, y, lineColorPaint);
		}

		// Draw the sector lines over the top
		final int lineStart	= lineWidth / 2;
		final int lineWeight = lineStart + (lineWidth % 2);
		
		// Vertical lines
		for (int i = 0; i <= 9; i = i + 3) {
			final float x = i * cellWidth + left;
			canvas.drawRect(x - lineStart, top, x + lineWeight, bottom, sectorLinePaint);
		}

		// Horizontal lines
		for (int i = 0; i <= 9; i = i + 3) {
			final float y = i * cellHeight + top;
			canvas.drawRect(left, y - lineStart, right, y + lineWeight, sectorLinePaint);
		}
		
		// Step 8 adds three bars in the highlight color. Two horizontal bars run through the
		// middle of row 6 (from column 5) and row 7 (from column 1). One vertical bar runs through
		// the middle of column 7 from row 4 down.
		if (tutorialStep == 8) {
			int l = left + Math.round(cellWidth * 5);
			int r = Math.round(cellWidth * 9) - lineStart;
			int t = top + Math.round(cellHeight * 6) + Math.round((int) (cellHeight * 0.5));
			canvas.drawRect(l, t- lineStart, r , t + lineWeight, highlightTextPaint);
			
			l = left + Math.round(cellWidth * 1);
			r = Math.round(cellWidth * 9) - lineStart;
			t = top + Math.round(cellHeight * 7) + Math.round((int) (cellHeight * 0.5));
			canvas.drawRect(l, t - lineStart, r , t + lineWeight, highlightTextPaint);
			
			t = top + Math.round(cellHeight * 4);
			int b = Math.round(cellHeight * 9) - lineStart;
			l = left + Math.round(cellWidth * 7) + Math.round((int) (cellWidth * 0.5));
			canvas.drawRect(l - lineStart, t, l + lineWeight , b, highlightTextPaint);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!readOnly) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up
				return moveSelection(0, -1);
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Right
				return moveSelection(1, 0);
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Left
				return moveSelection(-1, 0);
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Down
				return moveSelection(0, 1);
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_DEL:
				// Delete
				if (selectedCell != null) {
					if (event.isShiftPressed()
							|| event.isAltPressed()) {
						// Erase a note
						applyNote(selectedCell, CellNote.EMPTY);
					} else {
						// Erase a value
						applyValue(selectedCell, 0);
						moveToNextCell();
					}
				}
				// The key counts as handled even when nothing is selected or the cell is locked.
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Centre
				if (selectedCell != null) {
					notifyCellTapped(selectedCell);
				}
				return true;
			}
	
			if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
				// A number key has been pressed
				
				// Convert keycode to a number
				final int number = keyCode - KeyEvent.KEYCODE_0;
				
				// Cache the selection
				final Cell cell = selectedCell;
				
				if (cell != null) {
					if (event.isShiftPressed()
							|| event.isAltPressed()) {
						// Add or remove the note
						final CellNote current = cell.getNote();
						final CellNote updated = current.toggleNumber(number);
						this.applyNote(cell, updated);
					} else {
						// Add the number
						applyValue(cell, number);
						moveToNextCell();
					}
				}
				
				return true;
			}
		}
		
		// Unhandled keys, and every key in read-only mode, return false so other handlers can
		// receive them.
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the current measurable dimensions as specified by the parents
		final int widthMode 	= MeasureSpec.getMode(widthMeasureSpec);
		int widthSize 	= MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Start with the minimum possible size (100 pixels)
		int measureWidthPx;
		// Only EXACTLY, or an AT_MOST limit below 100, takes the parent's size. An AT_MOST limit
		// above 100 still yields 100 pixels.
		int measureHeightPx 	= 100;

		// Take the parent's size if it is exact, or if it is a limit below the minimum
		if (widthMode == MeasureSpec.EXACTLY
				|| (widthMode == MeasureSpec.AT_MOST && 100 > widthSize)) {
			measureWidthPx = widthSize;
		} else {
			measureWidthPx = 100;
		}
		if (heightMode == MeasureSpec.EXACTLY
				|| (heightMode == MeasureSpec.AT_MOST && 100 > heightSize)) {
			measureHeightPx = heightSize;
		}

		// A dimension that is not fixed takes the other one, keeping the board square
		if (widthMode != MeasureSpec.EXACTLY) {
			measureWidthPx = measureHeightPx;
		}
		if (heightMode != MeasureSpec.EXACTLY) {
			measureHeightPx = measureWidthPx;
		}

		// Now, constrain how big we can actually be
		if (widthMode != MeasureSpec.AT_MOST || measureWidthPx <= widthSize) {
			widthSize = measureWidthPx;
		}
		if (heightMode != MeasureSpec.AT_MOST || measureHeightPx <= heightSize) {
			heightSize = measureHeightPx;
		}

		cellWidth 	= (widthSize - getPaddingLeft() - getPaddingRight()) / 9f;
		// Cell size is the padded inner area split nine ways: 900 pixels wide with 20 pixels of
		// padding on each side gives (900 - 40) / 9 ≈ 95.6 pixels per cell. Touch mapping and
		// every drawing offset depend on these two values.
		cellHeight 	= (heightSize - getPaddingTop() - getPaddingBottom()) / 9f;

		setMeasuredDimension(widthSize, heightSize);

		// With a cell height of 100, digits are drawn at 75 pixels and notes at about 33.3, so
		// three rows of notes fill one cell.
		final float textSize = (cellHeight * 0.75f);

		// Set the text size
		textPaint.setTextSize(textSize);
		readOnlyTextPaint.setTextSize(textSize);
		highlightTextPaint.setTextSize(textSize);
		conflictTextPaint.setTextSize(textSize);
		wrongTextPaint.setTextSize(textSize);
		noteTextPaint.setTextSize(cellHeight / 3);
		wrongNotePaint.setTextSize(cellHeight / 3);
		highlightNotePaint.setTextSize(cellHeight / 3);

		// Compute the distance between the top/left of the grid box and the top/left of the grid
		// line so the text can be made to appear in the centre of the grid box. The given values
		// are relative to the top/left of the canvas.
		// Assumes the same padding on the top/left as it does for the bottom/right.
		digitOffsetX = (int) ((cellWidth - textPaint.measureText("9")) / 2f);
		digitOffsetY = (int) ((cellHeight - textPaint.getTextSize()) / 2f);
		noteOffsetY = cellHeight / 50f;

		// Compute the new line width based on the new canvas measure width
		computeLineWidth(widthSize, heightSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!readOnly) {
			// Some event on our view, get x and y coordinates
			final int x = (int) event.getX();
			final int y = (int) event.getY();
	
			// Determine what type of touch we received
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// User is touching us
				touchedCell = cellAt(x, y);
				break;
			case MotionEvent.ACTION_CANCEL:
				// User is no longer touching us
				touchedCell = null;
				break;
			case MotionEvent.ACTION_MOVE:
				// User is still touching us
				touchedCell = cellAt(x, y);
				break;
			case MotionEvent.ACTION_UP:
				// User has lifted finger
				this.selectedCell = cellAt(x, y);
				invalidate();
	
				if (selectedCell != null) {
					notifyCellTapped(this.selectedCell);
					notifyCellSelected(this.selectedCell);
				}
				break;
			}
	
			postInvalidate();
		}
		
		// Returning true for ACTION_DOWN is what keeps the later MOVE and UP events coming to this
		// view.
		return !readOnly;
	}

	/**
	 * Set the background color of read-only cells.  A cell is read-only
	 * if it is not editable.
	 * 
	 * @param color the new read-only background color
	 */
	public void setBackgroundColorReadOnly(int color) {
		readOnlyBackgroundPaint.setColor(color);
	}
	
	/**
	 * Set the background color of secondary cells.  There are four secondary sectors,
	 * each taking up an even 3x3 grid section.  
	 * 
	 * @param color the new secondary background color
	 */
	public void setBackgroundColorSecondary(int color) {
		secondaryBackgroundPaint.setColor(color);
	}
	
	/**
	 * Set the background color of the selected cell.  Selected cells are based off of
	 * touch input.
	 * 
	 * @param color the new selected background color
	 */
	public void setBackgroundColorSelected(int color) {
		selectedBackgroundPaint.setColor(color);
	}

	/**
	 * Set the background color of the touched cells.  Touched cells are cells in the
	 * current row and column when touched.
	 * 
	 * @param color the new touched background color
	 */
	public void setBackgroundColorTouched(int color) {
		touchedBackgroundPaint.setColor(color);
	}

	/**
	 * Set the internal Sudoku board the view draws each frame.
	 * 
	 * @param cells the new board
	 */
	public void setCells(CellCollection cells) {
		// Set a new board
		this.cells = cells;

		if (cells != null) {
			// Attach a listener so we can cause invalidations if the board changes
			cells.addOnChangeListener(new CellCollection.OnChangeListener() {
				@Override
				public void onChange() {
					postInvalidate();
				}
			});
		}

		postInvalidate();
	}

	/**
	 * Set the backing {@link SudokuGame} used to update cells on this view.  Calling this sets the
	 * cells as well as reloads the font typeface.
	 * 
	 * @param game the new game
	 */
	public void setGame(SudokuGame game) {
		// Set a new game
		this.game = game;
		
		// Reload the typeface
		reloadTypeface();
		
		// Set the cells for the board
		setCells(game.getPuzzle());
		
		// Update the board's unlocked level
		setLevelAdded(game.getUnlockFlags());
	}

	/**
	 * When using the board as a helper to cheat - set to true to highlight a value not a solution.
	 * 
	 * @param highlightWrongVals true to highlight values not a possible solution
	 */
	public void setHighlightWrongVals(boolean highlightWrongVals) {
		this.highlightWrongVals = highlightWrongVals;
		postInvalidate();
	}
	/**
	 * Update the unlocked state of advanced gameplay elements.
	 * 
	 * @param flags conflict-note, same-value and region highlighting, in that order
	 */
	public void setLevelAdded(boolean[] flags)  {
		// flags needs at least three entries, in the order conflict notes, same values, regions.
		highlightConflictNotes 		= flags[0];
		highlightSameValues 		= flags[1];
		highlightRegions 			= flags[2];
		
		postInvalidate();
	}
	
	/**
	 * Set the color of the general grid lines drawn.
	 * 
	 * @param color the new line color
	 */
	public void setLineColor(int color) {
		lineColorPaint.setColor(color);
	}

	/**
	 * Register to be notified for when a new {@link Cell} is selected.
	 * 
	 * @param onCellSelectedListener the listener
	 */
	public void setOnCellSelectedListener(
			OnCellSelectedListener onCellSelectedListener) {
		this.onCellSelectedListener = onCellSelectedListener;
	}

	/**
	 * Register to be notified for when a new {@link Cell} is tapped.
	 * 
	 * @param onCellTappedListener the listener
	 */
	public void setOnCellTappedListener(
			OnCellTappedListener onCellTappedListener) {
		this.onCellTappedListener = onCellTappedListener;
	}

	/**
	 * Set whether the board responds to touch/user events.
	 * 
	 * @param readOnly true if the board should be in read-only mode, or false if it should not
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		postInvalidate();
	}

	/**
	 * Set the color of the sector grid lines drawn.
	 * 
	 * @param color the new sector line color
	 */
	public void setSectorLineColor(int color) {
		sectorLinePaint.setColor(color);
	}

	/**
	 * Set the currently selected instance of Cell.
	 * 
	 * @param cell the currently selected Cell
	 */
	public void setSelectedCell(Cell cell) {
		this.selectedCell = cell;
		this.touchedCell = cell;
		this.invalidate();
		// Fires tapped before selected, the same order as a touch release. Both listeners receive
		// the cell even when it is null.
		notifyCellTapped(selectedCell);
		notifyCellSelected(selectedCell);
		postInvalidate();
	}

	/**
	 * Set the text color of normal cells.
	 * 
	 * @param color the new text color
	 */
	public void setTextColor(int color) {
		textPaint.setColor(color);
	}

	/**
	 * Set the text color of the selected cell.
	 * 
	 * @param color the new text color of the selected cell
	 */
	public void setTextColorHighlighted(int color) {
		highlightTextPaint.setColor(color);
		highlightNotePaint.setColor(color);
	}

	/**
	 * Set the text color of notes.
	 * 
	 * @param color the new text color of notes.
	 */
	public void setTextColorNote(int color) {
		noteTextPaint.setColor(color);
	}

	/**
	 * Set the text color of read-only cells.
	 * 
	 * @param color the new text color of read-only cells
	 */
	public void setTextColorReadOnly(int color) {
		readOnlyTextPaint.setColor(color);
	}
	
	/**
	 * Set the step of the tutorial board we are on
	 * 
	 * @param step the tutorial step
	 */
	public void setTutorialStep(int step) {
		// Only steps 1 to 8 load a board; any other value keeps the current cells but still
		// changes step-specific drawing.
		tutorialStep = step;
		loadTutorialBoard();
		postInvalidate();
	}
}
