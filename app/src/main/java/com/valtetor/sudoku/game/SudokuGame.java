package com.valtetor.sudoku.game;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.actions.AbsAction;
import com.valtetor.sudoku.game.actions.CommandStack;
import com.valtetor.sudoku.game.actions.EditCellNoteAction;
import com.valtetor.sudoku.game.actions.SetCellValueAction;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;

import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.Random;

/**
 * Stores the puzzle game state and exposes gameplay operations such as setting values, notes,
 * validation, hints, scoring and persistence.
 */
public class SudokuGame {

    public interface SudokuGame_Listener
    {
        void onNearlyComplete();          //Filled cells reached the warning threshold
        void onSolutionDetermined();      //Every cell has at most one candidate left
        void onHelpUsed(int FormID);
        void onCellValueEntered(Cell cell, boolean bolCorrect, boolean bolLastCell);
        void onMistakesChanged(int mistakes);
        void onNextEmptyCell(Cell cell, int Answer);

        void onFlagUnlocked(int index, boolean[] unlockedFlags);
        void onGameOver(boolean completed);
    }

	//Game-Related
	private CellCollection puzzle;
	private CellCollection notes;
	private CellCollection solution;
	private int difficulty;
	private float scoreMultiplier;
	private int levelId;
	private int page = 1;
	private int mistakes;
	private int hintsUsed;
	private int warnThreshold = 70;
	private int completeThreshold = 75;
	private boolean[] unlockFlags = new boolean[3];

	//Command Pattern
	private int gameState;
	private CommandStack commands;
	private int moveCount;
	
	private Context context;
	private int validationMode = 1;

    private int level;
	private boolean notifyEnabled = true; //Turned off while a hint fills a cell.

	//Timer and Score-Related
	private long lastTickMillis;
	private int remainingHints;
	private int score;
	private long bestTime;
	private int bestRemaining;
	private int bestScore;
	private long startedAt = -1;
	private long elapsedMillis;
	private Boolean timerPaused;
	
	//Recursion guard
	private int recursionCount;
	
	//Auto-solve
	private boolean initialized = false;
	
	//Event emitter
	private SudokuGame_Listener listener;
        
	/**
	 * Creates a new game controller bound to the given context.
	 *
	 * @param context Android context used to access preferences/resources
	 */
	public SudokuGame(Context context)
	{
		this.context = context;
        scoreMultiplier = 1;
		gameState = 1;

		try{
			// If the remote value cannot be read, the default of 70 filled cells stays.
			warnThreshold = FirebaseMgr.getGameIntLoadThreshold(context);
		}catch(Exception ex)
		{
			SoodexApp.logException(ex);
		}

	}

    private String describePossibleValues(){
        StringBuilder str = new StringBuilder();
        for (int row = 0; row < this.notes.getSize(); row++) {
            for (int col = 0; col < this.notes.getSize(); col++) {
                str.append("[");
                str.append(this.notes.getCell(row, col).getNote().serialize());
                str.append("]");
            }
            str.append("\n");
        }
        SoodexApp.logDebug("AutoComplete", "Possible Values\n" + str.toString());
        return str.toString();
    }

	/**
     * Finds a random empty cell to be revealed as a hint.
     *
     * @return The cell that will be used as a hint.
     */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private Cell pickHintCell() {
		// The position buffers hold 81 entries, one per cell of a 9x9 board, which is the most
		// either pass can collect.
		int[] posCol = new int[81];
		int[] posRow = new int[81];

		//Collect all empty cells
		int cnt = 0;
		for (int k=0; k < this.puzzle.getSize(); k++) {
			for (int j = 0; j < this.puzzle.getSize(); j++) {
				if (this.puzzle.getCell(k, j).isEditable() && this.puzzle.getCell(k, j).getValue() == 0) {
					posRow[cnt] = k;
					posCol[cnt] = j;
					cnt++;
				}
			}
		}

		if (cnt == 0) {
			//No empty cells left: collect the invalid entries instead
			for (int k=0; k < this.puzzle.getSize(); k++) {
				for (int j = 0; j < this.puzzle.getSize(); j++) {
					if (this.puzzle.getCell(k, j).isEditable() && !this.puzzle.getCell(k, j).isValid()) {
						posRow[cnt] = k;
						posCol[cnt] = j;
						cnt++;
					}
				}
			}
		}

		//Select one randomly, and return the cell if successful.
		try {
			Random generator = new Random();
			// With no empty cell and no invalid entry, cnt is 0, nextInt(0) throws
			// IllegalArgumentException, and the catch lets the method return null; giveHint then
			// charges nothing.
			int idx = generator.nextInt(cnt);
			return this.puzzle.getCell(posRow[idx], posCol[idx]);
		} catch (Exception ex) {
			String.valueOf(cnt);
		}
        return null;
    }

    /**
     * Removes invalid candidates from possible values based on actual values.
     */
	private void eliminateCandidates() {
        try{
        	//Prevent Stack Overflow
            recursionCount++;
            // Each restart adds one stack frame, so the depth equals the number of passes that
            // removed something; generateNotes resets the counter, giving every rebuild a budget
            // of 300 passes before giving up and logging the board.
            if (recursionCount < 300) {

                //The method calls itself once at the end whenever candidates were removed.
                boolean CandidateRemoved = false;

                int arr;
                for (arr = 0; arr < this.notes.getSize(); arr++) {
                    for (int idx = 0; idx < this.notes.getSize(); idx++) {
                        Cell currentCell = notes.getCell(arr, idx);

                        //A cell with a single candidate removes that candidate from its row,
                        //  column and block.
                        if (!currentCell.getNote().getNotedNumbers().isEmpty() && currentCell.getNote().getNotedNumbers().toArray().length == 1) {
                            int i = (Integer) currentCell.getNote().getNotedNumbers().toArray()[0];
                            for (int x = 0; x < notes.getSize(); x++) {
                                // Skips the cell itself by comparing its indices, so its own
                                // single candidate is kept.
                                if ((notes.getCell(arr, x).getRowIndex() != arr || notes.getCell(arr, x).getColumnIndex() != idx) && notes.getCell(arr, x).getNote().getNotedNumbers().contains(i)) {
                                    CandidateRemoved = true;
                                    Cell cell = notes.getCell(arr, x);
                                    cell.setNote(cell.getNote().removeNumber(i));
                                }
                                if ((notes.getCell(x, idx).getRowIndex() != arr || notes.getCell(x, idx).getColumnIndex() != idx) && notes.getCell(x, idx).getNote().getNotedNumbers().contains(i)) {
                                    CandidateRemoved = true;
                                    Cell cell = notes.getCell(x, idx);
                                    cell.setNote(cell.getNote().removeNumber(i));
                                }
                            }
                            Cell[] cells = notes.getCell(arr, idx).getSector().getCells();
                            for (int x = 0; x < cells.length; x++) {
                                if ((cells[x].getRowIndex() != arr || cells[x].getColumnIndex() != idx) && cells[x].getNote().getNotedNumbers().contains(i)) {
                                    CandidateRemoved = true;
                                    Cell cell = cells[x];
                                    cell.setNote(cell.getNote().removeNumber(i));
                                }
                            }

                            //A candidate that appears only once in the block becomes that cell's only candidate.
                            if (CandidateRemoved == false) {
                                // Indexed by candidate value, so 10 slots cover 1-9; slot 0 stays
                                // unused.
                                int[] uniques = new int[10];
                                for (int x=0; x < cells.length; x++)
                                {
                                    Iterator iterator = cells[x].getNote().getNotedNumbers().iterator();
                                    while (iterator.hasNext()) {
                                        uniques[(Integer) iterator.next()]++;
                                    }
                                }
                                for (int y=0; y < uniques.length; y++){
                                    if (uniques[y] == 1) {
                                        for(int x=0; x < cells.length; x++)
                                        {
                                            if(cells[x].getNote().getNotedNumbers().contains(y)){
                                                int cnt = cells[x].getNote().getNotedNumbers().size();
                                                if (cnt > 1) {
                                                    CandidateRemoved = true;
                                                    // Replaces the cell's note with a note holding only
                                                    // y, which turns a hidden single into a cell with a
                                                    // single candidate.
                                                    cells[x].setNote(CellNote.deserialize(y + ","));
                                                }
                                            }
                                        }
                                    }
                                    // Stops after the first hidden single found, so at most one is
                                    // applied before the restart.
                                    if (CandidateRemoved){
                                        break;
                                    }
                                } //end: for y
                            }
                            if (CandidateRemoved) {
                                // After any removal the whole scan restarts from the first cell
                                // instead of continuing, because earlier cells may now have become
                                // single-candidate cells.
                                eliminateCandidates();
                                // Returning here keeps the outer loops from running on over notes
                                // the recursive call has already changed.
                                return;
                            }
                        }
                    }
                }
            }else{
                SoodexApp.recordCrashMessage("Board until OverflowBreak in Uniques" + describePossibleValues());
	            SoodexApp.logException(new Exception("StackOverflow Prevented"));
            }
        }catch(Exception e)
        {
        	SoodexApp.logException(e);
        }
    }
    
    //Marks entries that differ from the solution; only checked in validation mode 1.
    private boolean verifyAgainstSolution(){
		boolean boardClean = true;
		if (solution != null && validationMode == 1) {
			for (int row = 0; row < puzzle.getSize(); row++) {
				for (int col = 0; col < puzzle.getSize(); col++) {
					Cell cellToCheck = this.puzzle.getCell(row, col);
					if (cellToCheck.getValue() > 0) {
						if (cellToCheck.getValue() != solution.getCell(row, col).getValue()) {
							//Mark misplaced cell
                            cellToCheck.setValid(Boolean.FALSE);
							boardClean = false;
						}
					}
				}
			}
		}
		return boardClean;
	}
    
    private boolean isPuzzleSolved(){
		// Needs at least completeThreshold filled cells, validation mode 1, no entry differing
		// from the solution, and no note with more than one candidate; empty notes pass.
		if(getPuzzle().getFilledCellCount() >= this.completeThreshold)
		{
            if (getValidationMode() == 1 && verifyAgainstSolution()) {
                // Every note must be down to a single candidate
                for (int row = 0; row < notes.getSize(); row++) {
                    for (int col = 0; col < notes.getSize(); col++) {
                        if (notes.getCell(row, col).getNote().getNotedNumbers().size() > 1) {
                            return false;
                        }
                    }
                }
                 return true;
            }
		}
		return false;
	}
    
	private void applyRewards(int mode)
    {
        int coins;
    	if (mode == 4) {
            return;
    	}
        // Coins are paid in coin mode only with fewer than 3 mistakes or in mode 2; mode 4
        // returned above without any reward.
        if(CoinMgr.isUnlimited() && (mistakes < 3 || mode == 2)){
            int coinMult = LevelMgr.getCoinDivisor(this.difficulty);
            if(coinMult == 0)
            {
                // A divisor of 0 becomes the score itself, giving 1 coin for a positive score; if
                // the score is also 0 the division throws and the catch returns without coins.
                // Example: score 900, divisor 300 gives 3 coins.
                coinMult = score;
            }
            try{
                coins = score / coinMult;
            }catch(Exception e)
            {
                return;
            }
        	UserMgr.addCoins(coins);
        }else if(!CoinMgr.isUnlimited() && UserMgr.isBonusEligible()){
            // Bonus schedule by finish count: 1-2 give 3 coins, 3-4 give 2, 5-6 give 1, anything
            // else gives none.
            switch(UserMgr.getFinishCount())
            {
                case 1:
                case 2:
                    coins = 3;
                    break;
                case 3:
                case 4:
                    coins = 2;
                    break;
                case 5:
                case 6:
                    coins = 1;
                    break;
                default:
                    coins = 0;
                    break;
            }
            if(coins > 0){
                UserMgr.addCoins(coins);
                // The stored amount is always either the latest positive award or removed, so an
                // earlier amount never outlives a zero award.
                SoodexApp.getSpMgr().putInt("sp_sg001", coins);
            }else{
                //Clear the value in case it had a non-zero value previously
                SoodexApp.getSpMgr().remove("sp_sg001");
            }
        }
    }
    
	private void computeScore(int mode)
    {
        // With 3 or more mistakes outside mode 2 the score is not recomputed and keeps its
        // previous value, but is still clamped and saved below.
        if(mistakes < 3 || mode == 2){
            score = getBaseScore();
            score += getMovesScore(mode);
            score += getTimeScore(mode);
            score += getMistakeScore();
        }

        if(score < 0)
        {
            score = 0;
        }

        // The best score only moves in modes 1, 3 and 4, while the hi-score is saved for every
        // mode.
        if(score > bestScore && (mode == 1 || mode == 3 || mode == 4))
        {
            bestScore = score;
        }
    	
        UserMgr.saveHiScore(this.difficulty, this.level, this.score);
    }
	
	private void updateBestRemaining()
	{
        if(remainingHints > bestRemaining)
        {
        	bestRemaining = this.remainingHints;
        }
	}
	
	private void recalcRemainingHints()
	{
		// Example: 1 mistake leaves 2 hints; 3 or more leave 0.
		remainingHints = 3 - mistakes;
		if (remainingHints < 0) {
			remainingHints = 0;
		}
	}

    /**
     * Updates the best time and the last tick time.
     */
    private void updateTimes() {
        if(this.mistakes < 3)
        {
            // A best time of 0 means none recorded yet; times only count with fewer than 3
            // mistakes.
            if(bestTime == 0 || getElapsedTime() < bestTime)
            {
                bestTime = getElapsedTime();
            }
        }

        lastTickMillis = getElapsedTime();
    }

    private void advanceLevelProgress()
    {
        // The next level is the one after this level id.
        UserMgr.setNextLevel(levelId + 1);
    }

    private void removeNoteFromPeers(int rowIndex, int colIndex, int candidate)
    {
        for(int k=0; k < this.puzzle.getSize(); k++){
            Cell tmpCell = this.puzzle.getCell(rowIndex, k);
            if (tmpCell.getNote().getNotedNumbers().contains(candidate)) {
                // toggleNumber is only called where the number is present, so each toggle removes
                // it; these go through the command stack, while the loops below change the
                // generated notes directly.
                addNoteAction(tmpCell, tmpCell.getNote().toggleNumber(candidate));
            }
            tmpCell = this.puzzle.getCell(k, colIndex);
            if (tmpCell.getNote().getNotedNumbers().contains(candidate)) {
                addNoteAction(tmpCell, tmpCell.getNote().toggleNumber(candidate));
            }
        }
        Cell[] cellGroup = this.puzzle.getCell(rowIndex, colIndex).getSector().getCells();
        for (int k = 0; k < cellGroup.length; k++) {
            if(cellGroup[k].getNote().getNotedNumbers().contains(candidate)){
                Cell tmpCell = cellGroup[k];
                addNoteAction(tmpCell, tmpCell.getNote().toggleNumber(candidate));
            }
        }

        for(int k=0; k < this.puzzle.getSize(); k++){
            Cell cell = notes.getCell(rowIndex, k);
            cell.setNote(cell.getNote().removeNumber(candidate));
            cell = notes.getCell(k, colIndex);
            cell.setNote(cell.getNote().removeNumber(candidate));
        }
        cellGroup = notes.getCell(rowIndex, colIndex).getSector().getCells();
        for (int k = 0; k < cellGroup.length; k++) {
            cellGroup[k].setNote( cellGroup[k].getNote().removeNumber(candidate) );
        }
    }

    /**
     * Records the result of a finished game: statistics, times, score, rewards and level progress.
     */
	private void finishGame()
    {
    	// Pausing first folds the running interval into elapsedMillis, which getTimeScore and
    	// updateTimes read below.
    	pauseTimer();
        // Remaining hints must be recalculated before updateBestRemaining, the mode rewards and
        // the challenge result read them.
        recalcRemainingHints();

        int mode = GameModeMgr.getSavedGameMode();

        // A level id of 0 forces mode 2 for the rest of the finish, for stats, scoring and rewards
        // alike.
        if (this.levelId == 0 && mode != 2)
        {
			GameModeMgr.setSavedGameMode(2);
			mode = GameModeMgr.getSavedGameMode();
        }
        
        int theme = difficulty;
        if (this.level > 100 && theme == 4) 
    	{
        	theme = 5;
    	}
        
        //Record game statistics
        UserStatsMgr.getInstance().recordGameResult(mode, theme, mistakes, Math.max(3 - mistakes, 0), getElapsedSeconds());
        if (mode == 1 || mode == 3 || mode == 4) {

            if(this.mistakes < 3 && mode == 1){
				advanceLevelProgress();
            }
            updateBestRemaining();
        } 
        updateTimes();
        // Score must be computed before applyRewards, which derives the coin amount from it.
        computeScore(mode); 
        applyRewards(mode);

        if (mode == 1) 
        {
        	// Only ids from 1 to the level count are saved; others are logged with id, difficulty
        	// and level.
        	if (this.levelId >= 1 && this.levelId <= PageMgr.getTotalLevels()) 
        	{
        		UserMgr.saveLevelResult(this.levelId, mistakes, true);
        	}else{
              	SoodexApp.logException(new InvalidParameterException("Unable to get unique id.\nid:" + 
              											String.valueOf(levelId) + "\nwrld: " + 
              											String.valueOf(difficulty) + "\nlvl:" +  
              											String.valueOf(this.level)));
            }
        	
        	SoodexApp.initSpMgr(context).putBoolean("sp26", true);

            //Analytics event: level end
            try{
                Bundle lvlEvent = new Bundle();
                lvlEvent.putInt("level_name", getLevelId());
                lvlEvent.putBoolean("success", this.mistakes < 3 ? true : false);
                FirebaseMgr.logEvent("level_end", lvlEvent);
            }catch(Exception fbAnlEx)
            {
                SoodexApp.logException(fbAnlEx);
            }
      	}else
      	{
      		if (remainingHints > 0) 
      		{
       			UserMgr.addModeReward(mode, remainingHints);
      		}
      	}

        // A challenge result is only submitted in mode 4 and only when hints remain.
        if (mode == 4 && remainingHints > 0 && UserMgr.getEventData() != null) {
            UserMgr.getEventData().addProgress(score, remainingHints).saveState();
		}
        // 2 marks a finished game.
        gameState = 2;
    }
    
    /**
     * Pushes the command into the game's command stack so it can be undone.
     * @param action : the command to add to the command stack
     */
    private void pushAction(AbsAction action){
        this.commands.execute(action);
    }
    
    

    /**
     * Generate all possible notes for the current game state.
     */
	private void generateNotes()
    {
        SoodexApp.logDebug("AutoComplete", "Generating all valid notes");
        notes = CellCollection.createEmpty();

        //For every cell, build its candidate note.
        for(int row=0; row < notes.getSize(); row++){
            for(int col=0; col < notes.getSize(); col++){
                CellNote candidateNote = buildCandidateNote(row, col);
                notes.getCell(row, col).setNote( candidateNote );
            }
        }
        // Resetting here gives each rebuild its own budget of recursive passes.
        recursionCount = 0;
        eliminateCandidates();
        SoodexApp.logDebug("AutoComplete", "Recursive calls: " + recursionCount);
    }

    private CellNote buildCandidateNote(int rowIndex, int colIndex){
        //A filled or fixed cell gets its own value as the only note.
        Cell cell = puzzle.getCell(rowIndex, colIndex);
        StringBuilder csv = new StringBuilder();
        // A filled or fixed cell's note holds only its own value.
        if (cell.isEditable() == false || cell.getValue() != 0) {
            csv.append(cell.getValue());
            csv.append(",");

        } else {
            //Step 1
            //Create candidate list by removing invalid values
            //mark all cells as valid values
            Integer[] possibleValues = new Integer[notes.getSize() + 1];

            for (int k = 0; k < possibleValues.length; k++) {
                possibleValues[k] = k;
            }

            //for each cell in the same region...
            for (int k = 0; k < notes.getSize(); k++) {
                //mark the row
                possibleValues[puzzle.getCell(rowIndex, k).getValue()] = 0;
                //mark the column
                possibleValues[puzzle.getCell(k, colIndex).getValue()] = 0;
            }
            //mark the cells in the block
            Cell[] cellGroup = puzzle.getCell(rowIndex, colIndex).getSector().getCells();
            for (int k = 0; k < cellGroup.length; k++) {
                possibleValues[cellGroup[k].getValue()] = 0;
            }

            //Step 2 Loop through candidate list and note the surviving candidates.
            for (int k = 0; k < possibleValues.length; k++) {
                if (possibleValues[k] > 0) {
                    csv.append(possibleValues[k]);
                    csv.append(",");
                }
            }

            if (csv.length() == 0) {
                // With no surviving candidate "-" is passed instead, so deserialize never receives
                // an empty string.
                csv.append("-");
            }
        }
        return CellNote.deserialize(csv.toString());
    }

	private void resolvePage()
	{
		try{
			if(GameModeMgr.getSavedGameMode() == 3)
			{
				//Digits 5-6 and 7-8 of the level id select the page group and the page in it.
				int monthInt = Integer.valueOf(String.valueOf(levelId).substring(4,6));
				int Col = Integer.valueOf(String.valueOf(levelId).substring(6,8));
				int[] pages = PageMgr.getMonthPages(monthInt); 
				this.page = pages[Col - 1];
			}else
			{
				//Levels are grouped by 25 per page group
				double colD = levelId / 25D;
				// Example outside mode 3: levelId 30 gives group 2, placeholder 50 - 30 = 20,
				// index 24 - 20 = 4, the fifth level of that group; levelId 25 gives group 1,
				// index 24.
				int col = (int) Math.ceil(colD);
				int placeholder = col * 25;
				placeholder = placeholder - levelId;
				page = PageMgr.getPageGroup(col)[24 - placeholder];
			}
			
		}catch(Exception npe)
		{
			// Any failure while resolving leaves page 1 and reports the level id.
			page =1;
			SoodexApp.reportException(npe, "mID=" + levelId);
		}
	}


    /**
     * Returns the current level number.
     *
     * @return Level number
     */
	public int getLevel()
    {
        return level;
    }

    /**
     * Sets the elapsed time used when the game is resumed later.
     *
     * @param value Elapsed time in milliseconds
     */
	public void setElapsedMillis(long value)
    {
    	elapsedMillis = value;
    }

    /**
     * Returns whether a specific unlock flag is set.
     *
     * @param flag Flag index
     * @return true if the flag is unlocked
     */
	public boolean isFlagSet(int flag)
    {
        // Valid indices are 0-2.
        return unlockFlags[flag];
    }

    /**
     * Sets the validation mode used for the game.
     *
     * @param validationMode validation mode (1-3)
     */
	public void setValidationMode(int validationMode)
    {
        this.validationMode = validationMode;
    }

    /**
     * Returns the unlock flags array.
     *
     * @return Boolean array of decoded unlocks
     */
	public boolean[] getUnlockFlags()
    {
        // This is the array held by the game, so changes by the caller change the game's flags.
        return this.unlockFlags;
    }

    /**
     * Charges coins and applies the possible-values view if affordable.
     *
     * @return true when the purchase succeeded and the notes were shown, false otherwise
     */
    public boolean showPossibleNotes(int purchaseAmount)
    {
        SoodexApp.logDebug("AutoComplete", "Show Possible Notes");
        if(UserMgr.spendCoins(purchaseAmount))
        {
            for(int row=0; row < puzzle.getSize(); row++)
            {
                String csv = "";
                for (int col=0; col < puzzle.getSize(); col++){
                    // The generated notes are copied onto the board directly, without the command
                    // stack; if the coins cannot be spent the board is left unchanged.
                    puzzle.getCell(row,col).setNote( notes.getCell(row, col).getNote() );
                    csv += "[" + notes.getCell(row, col).getNote().serialize() + "]";
                }
                SoodexApp.logDebug("AutoComplete", csv);
            }

            if (listener != null) {
				listener.onHelpUsed(2);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the number of mistakes made.
     *
     * @return : number of mistakes made
     */
	public int getMistakes()
    {
        return this.mistakes;
    }

    /**
     * Resets the board, advances the move counter and sets the game state according to the
     * validation mode.
     */
	public void updateGameState()
    {
    	this.resetBoard();
        ++this.moveCount;
		switch (validationMode)
		{
            // Any mode other than 2 or 3 is treated as mode 1.
            default:
			case 1:  gameState = 0; break;
			case 2:  gameState = 3; break;
			case 3:  gameState = 4; break;
		}
    }

    /**
     * Reveals a single cell as a hint for which the user has to pay.
     *
     * @param possiblecell What cell to reveal. If null then its chosen randomly
     * @param amount Coins to pay for the hint
     * @return The cell that was revealed as a hint, null if the user could not pay the hint.
     */
    public Cell giveHint(Cell possiblecell, int amount){
        boolean bolPlannedHint = true;
        Cell cellToSolve = possiblecell;
        if (cellToSolve == null) {
        	//pick a random cell
        	cellToSolve = this.pickHintCell();
			bolPlannedHint = false;
        }
        
        if (cellToSolve != null && cellToSolve.isEditable()) {
			if (cellToSolve.getValue() == 0 || !cellToSolve.isValid()) {
				try {
					// Coins are only spent for an editable cell that is empty or invalid; a cell
					// already correct costs nothing and returns null.
					if (UserMgr.spendCoins(amount)) {
						increaseScoreMultiplier();
						int solvedValue = solution.getCell(cellToSolve.getRowIndex(), cellToSolve.getColumnIndex()).getValue();
                        // Notifications are off while the hint fills the cell, so
                        // onCellValueEntered is not fired for it; onHelpUsed reports it instead.
                        notifyEnabled = false;
                        setCellValue(cellToSolve, solvedValue);
                        notifyEnabled = true;
						hintsUsed++;

						if (listener != null) {
							listener.onHelpUsed(bolPlannedHint ? 1 : 0); //Two types of hints
						}
						return cellToSolve;
					} 
				} catch (Exception ex) 
				{
				}
			}
        }
        return null;
    }

    /**
     * Validates the board and checks the entries against the solution.
     *
     * @return true when the board is valid and no entry differs from the solution
     */
    public boolean validateBoard(){
    	boolean matchesSolution = true;
    	// Both checks run every time without short-circuiting, so puzzle.validate and the solution
    	// check both update the cells' valid flags.
    	boolean noRepeats = this.puzzle.validate();
    	if (this.solution != null) {
    		matchesSolution = verifyAgainstSolution();
		}
    	return matchesSolution && noRepeats;
    }

    /**
     * Returns the move counter.
     *
     * @return The move counter
     */
	public int getMoveCount()
    {
    	return moveCount;
    }

	public int getLastMoveIndex()
	{
		// Returns -1 when no move has been made.
		return getMoveCount() - 1;
	}

    /**
     * Returns the score part for mistakes: a bonus without mistakes, a penalty otherwise.
     *
     * @return mistake score
     */
    public int getMistakeScore()
    {
    	int theme = difficulty; 
    	// Difficulty 4 above level 100 is scored as theme 5; finishGame, getBaseScore,
    	// getMovesScore and getTimeScore apply the same mapping.
    	if (level > 100 && theme == 4) 
    	{
        	theme = 5;
    	}
    	if(this.mistakes == 0)
    	{
    		//no mistakes: bonus scaled by the validation mode
    		switch(getValidationMode())
    		{
    			case 1: return LevelMgr.getBaseScore(theme);
    			case 2: return (int)(LevelMgr.getBaseScore(theme) * 0.75);
    			case 3: return (int)(LevelMgr.getBaseScore(theme) * 0.5);
    			default:
    				SoodexApp.logException(new Exception("getScoreMistake() - 0 mistakes - invalid " +
    						"MODE:" + String.valueOf(getValidationMode())));
    				return LevelMgr.getMistakePoints(theme) * 3;
    		}
    		
    	}else
    	{
    		switch(getValidationMode())
    		{
    			// Penalty grows with mode. Example: 2 mistakes at 50 points give -100 in mode 1,
    			// -150 in mode 2 and -200 in mode 3.
    			case 1: return mistakes * -1 * LevelMgr.getMistakePoints(theme);
    			case 2: return (int)(mistakes * -1 * LevelMgr.getMistakePoints(theme) * 1.5);
    			case 3: return mistakes * -1 * LevelMgr.getMistakePoints(theme) * 2;
    			default:
    				SoodexApp.logException(new Exception("getScoreMistake() invalid " +
    						"MODE:" + String.valueOf(getValidationMode())));
    				return mistakes * -1 * LevelMgr.getMistakePoints(theme);
    		}
    	}
    }

    /**
     * Returns the base score for the current difficulty.
     *
     * @return Base score
     */
    public int getBaseScore()
    {
        int theme = this.difficulty;
        if (this.level > 100 && theme == 4) 
    	{
        	theme = 5;
    	}
        return LevelMgr.getBaseScore(theme);
    }

    /**
     * Returns the score part for moves.
     *
     * @param mode GameModeMgr mode of this game
     */
    public int getMovesScore(int mode){
        int theme = difficulty;
        if (level > 100 && theme == 4) 
    	{
        	theme = 5;
    	}
        if (mistakes < 3 || mode == 2) {
        	if(moveCount >0)
            {
            	// The move bonus decays by a factor of 1.2 per move. Example: base 1000 after 5
            	// moves gives 1000 / 2.488 = 401.
            	return (int) (LevelMgr.getBaseScore(theme) / Math.pow(1.2, moveCount));
            }else
            {
            	return 0;
            }
        }else{
            return 0;
        }
    }

    /**
     * Returns the score part for the elapsed time.
     *
     * @param mode GameModeMgr mode of this game
     */
    public int getTimeScore(int mode)
    {
        int theme = this.difficulty;
        if (level > 100 && theme == 4) 
    	{
        	theme = 5;
    	}
        if (mistakes < 3 || mode == 2) {
        	// One point is lost per elapsed second, never below 0. Example: base 1000 after 250 s
        	// gives 750. It reads elapsedMillis, so the timer must be paused first for the latest
        	// interval to count.
        	if(LevelMgr.getBaseScore(theme) - (elapsedMillis /1000) > 0)
            {
            	return (int) (LevelMgr.getBaseScore(theme) - (elapsedMillis /1000));
            }else
            {
            	return 0;
            }
        }else{
            return 0;
        }
    }

    /**
     * Gets the price of hints in the game
     * @return the hint prices
     */
    public int[] getHintPrices()
	{
        int[] result = {100, 130};

        // Outside coin mode both hints cost 1; a new array is returned on each call.
        if(CoinMgr.isUnlimited() == false)
        {
        	result[0] = 1;
        	result[1] = 1;
        }

        return result;
	}

    /**
     * Returns the current state in the game
     * @return gameState state
     */
	public int getGameState()
    {
    	return gameState;
    }
	
	/**
	 * Returns the current page in the game
	 * 
	 * @return page number
	 */
	public int getPage()
	{
		return this.page;
	}

    /**
     * Returns the game time, including the time since the timer was last resumed.
     *
     * @return the time in milliseconds
     */
    public long getElapsedTime()
	{
    	// startedAt is -1 while the timer is stopped. uptimeMillis does not advance during deep
    	// sleep, so that time is not counted.
    	if (startedAt != -1)
    	{
    		return elapsedMillis + SystemClock.uptimeMillis() - startedAt;
    	}
    	return elapsedMillis;
	}
    
    /**
	 * Returns the game time in seconds.
	 * 
	 * @return the time in seconds
	 */
	public int getElapsedSeconds()
	{
		return (int)getElapsedTime() / 1000  ;
	}

    /**
     * Returns the validation mode.
     * @return validation mode
     */
	public int getValidationMode()
    {
        return this.validationMode;
    }

    /**
     * Returns the game's comment to display after finishing a puzzle.
     *
     * @return string resource id
     */
	public int getGameOverMessage()
    {
        int scoreTier = SoodexTools.getScoreTier(score);

        switch (mistakes)
        {
            case 0:
            {
                if (scoreTier < 2){ return R.string.GO_gameOverWon6; }
                if (scoreTier < 4){ return R.string.GO_gameOverWon7; }
                if (scoreTier < 6){ return R.string.GO_gameOverWon8; }
                if (scoreTier < 8){ return R.string.GO_gameOverWon9; }
                return R.string.GO_gameOverWon10;
            }
            case 1:
            {
                if (scoreTier < 2){ return R.string.GO_gameOverWon1; }
                if (scoreTier < 4){ return R.string.GO_gameOverWon2; }
                if (scoreTier < 6){ return R.string.GO_gameOverWon3; }
                if (scoreTier < 8){ return R.string.GO_gameOverWon4; }
                return R.string.GO_gameOverWon5;
            }
            default:
            {
                if (scoreTier < 3){ return R.string.GO_gameOverWon1; }
                if (scoreTier < 6){ return R.string.GO_gameOverWon2; }
                return R.string.GO_gameOverWon3;
            }
        }
    }

    public boolean isPuzzleFilled()
    {
    	return this.puzzle.isFilled();
    }

    public void increaseScoreMultiplier()
    {
        scoreMultiplier++;
    }

    public boolean isCompleted()
    {
        return this.puzzle.isSolved();
    }

    public void pauseTimer(){
        // A null pause flag counts as running here but as paused in resumeTimer, so the first
        // resumeTimer call starts the timer.
        if(startedAt > 0 && (timerPaused == null || timerPaused == false))
        {
            timerPaused = true;
        	elapsedMillis += SystemClock.uptimeMillis() - startedAt;
        	startedAt = -1;
        }
    }

    /**
     * Clears all entries and notes of the editable cells and resets the game counters.
     */
    public void resetBoard()
    {
        for(int row=0; row < 9; row++){
            for(int column=0; column < 9; column++){
                Cell currentCell = puzzle.getCell(row, column);
                if(currentCell.isEditable()){
                    // The loops assume a 9x9 board; fixed cells keep their values.
                    currentCell.setValue(0);
                    currentCell.setNote( new CellNote() );
                }
            }
        }
        validateBoard();
        generateNotes();
        setElapsedMillis(0L);
        setLastTickMillis(0L);
        mistakes = 0;
        hintsUsed = 0;
        remainingHints = 0;
        scoreMultiplier = 1;
        // Unlocks go back to the defaults of the current difficulty.
        SoodexTools.parseFlags(LevelMgr.getDefaultUnlockTokens(difficulty), unlockFlags);
        // updateGameState overwrites this state right after calling resetBoard.
        gameState = 1;
    }

    /**
     * Buys the unlock flag at the given index.
     *
     * @return true when the coins were spent and the flag was set
     */
    public boolean setFlag(int index, int amount)
    {
    	boolean result = false;
        if(UserMgr.spendCoins(amount))
        {
            // The index must be 0-2, the length of the flag array; coins are spent before the flag
            // is set.
            unlockFlags[index] = true;
            result = true;

            if (listener != null)
            {
				listener.onFlagUnlocked(index, unlockFlags);
        	}
        }
        return result;
    }
    
    public void restoreState(Bundle bundle)
    {
        levelId = bundle.getInt("_id");
        difficulty = bundle.getInt("fld1");
        level = bundle.getInt("fld2");
        page = bundle.getInt("thm");
        puzzle = CellCollection.deserialize(bundle.getString("fld998"));
        solution = CellCollection.deserialize(bundle.getString("fld999"));
        gameState = bundle.getInt("fld5");
        elapsedMillis = bundle.getLong("fld6");
        mistakes = bundle.getInt("fld7");
        hintsUsed = bundle.getInt("fld8");
        moveCount = bundle.getInt("fld9");
        lastTickMillis = bundle.getLong("fld10");
        remainingHints = bundle.getInt("fld11");
        score = bundle.getInt("fld12");
        bestTime = bundle.getLong("fld13");
        bestRemaining = bundle.getInt("fld14");
        bestScore = bundle.getInt("fld15");
        validationMode = bundle.getInt("validationMode");
        SoodexTools.parseFlags(bundle.getString("fld18"), unlockFlags);
        scoreMultiplier = bundle.getFloat("fld17");
        // The command stack is bound to the board, so it must be created after the puzzle is
        // deserialized and before it restores its own state from the same bundle.
        commands = new CommandStack(puzzle);
        commands.restoreState(bundle);
        // Validation runs before note generation, as in setPuzzle and resetBoard.
        validateBoard(); //generate and validate
        generateNotes();
    }
    
    public void resumeTimer()
    {
        if(timerPaused == null || timerPaused == true)
        {
            startedAt = SystemClock.uptimeMillis();
            timerPaused = false;
        }
    }
    
    public void saveState(Bundle bundle)
    {
    	// Keys must match those read in restoreState; commands.saveState writes into the same
    	// bundle, so its keys must not reuse these.
    	bundle.putInt("_id", levelId);
    	bundle.putInt("fld1", difficulty);
    	bundle.putInt("fld2", level);
    	bundle.putInt("thm", page);
    	bundle.putInt("fld5", gameState);
    	bundle.putLong("fld6", elapsedMillis);
    	bundle.putInt("fld7", mistakes);
    	bundle.putInt("fld8", hintsUsed);
    	bundle.putInt("fld9", moveCount);
    	bundle.putLong("fld10", lastTickMillis);

        bundle.putInt("fld11", remainingHints);
        bundle.putInt("fld12", score);
        bundle.putString("fld998", puzzle.serialize());
        bundle.putString("fld999",solution.serialize());
        bundle.putLong("fld13", bestTime);
        bundle.putInt("fld14", bestRemaining);
        bundle.putInt("fld15", bestScore);
        bundle.putInt("validationMode", validationMode);
        bundle.putString("fld18", SoodexTools.flagsToString(unlockFlags));
        bundle.putFloat("fld17", scoreMultiplier);

        commands.saveState(bundle);
    }
	
	/**
     * Finishes the game when the board is completed or the mistake limit is reached.
     */
	public void checkGameOver()
    {
        int mode = GameModeMgr.getSavedGameMode();
        validateBoard();
    	// Compares with exactly 3; addBoardMistakes caps at 3 in modes 1, 3 and 4, and mode 1
    	// entries add one mistake at a time.
    	if (isCompleted() || (mistakes == 3 && 
    			(mode == 1 || mode == 3 || mode == 4))) 
    	{
            finishGame();
    		if(listener !=null)
    		{
    			listener.onGameOver(isCompleted());
    		}
        }
    }

    /**
     * Stores the best score for this game.
     *
     * @param value Best score
     */
	public void setBestScore(int value)
    {
        bestScore = value;
    }

    /**
     * Stores the best remaining hints for this game.
     *
     * @param value Remaining hints
     */
	public void setBestRemaining(int value)
    {
        bestRemaining = value;
    }

    /**
     * Adds the number of invalid entries on the board to the mistakes. Not used in validation
     * mode 3; in modes 1, 3 and 4 the mistakes are capped at 3.
     */
	public void addBoardMistakes()
    {
        if (this.validationMode == 3) {
            return;
        }
        //count the editable cells with an invalid value
        int allErrors = 0;
        for(int row = 0; row < puzzle.getSize(); row++){
            for(int column = 0; column < puzzle.getSize(); column++){
                Cell cellToCheck = this.puzzle.getCell(row, column);
                if (cellToCheck.getValue() != 0 && cellToCheck.isEditable() && cellToCheck.isValid() == false) {
                    allErrors++;
                }
            }
        }

        int mode = GameModeMgr.getSavedGameMode();
        // Example: 1 mistake plus 4 invalid entries in mode 1 gives 3; in mode 2 it gives 5.
        if(mistakes + allErrors >= 3 && (mode == 1 || mode == 3 || mode == 4))
        {
            mistakes = 3;
        }else
        {
            mistakes = mistakes + allErrors;
        }
    }

    public void setBestTime(long value)
    {
        this.bestTime = value;
    }
    
    /**
     * Decreases the number of invalid entries by one.
     */
	public void decreaseMistakes()
    {
		this.mistakes--;
		// Mistakes never drop below 0.
		if (mistakes < 0)
		{
			mistakes = 0;
		}
    }

    /**
     * This command sets the note of this cell.
     *
     * @param cell The cell to modify
     * @param note The new note of the cell
     */
    public void addNoteAction(Cell cell, CellNote note){
        if( cell == null )
        {
            throw new IllegalArgumentException("Cell cannot be null.");
        }

        if( note == null )
        {
            throw new IllegalArgumentException("Note cannot be null.");
        }

        // Notes of fixed cells are ignored without error.
        if( cell.isEditable() )
        {
            pushAction(new EditCellNoteAction(cell, note));
        }
    }

    /**
     * Runs an auto-solve step starting at the first cell.
     *
     * @return true when no empty cell is left
     */
	public boolean beginAutoSolve()
    {
        return  autoSolveCell(0,0);
    }

    /**
     * Sets a cells value. <br />
     * The entry is verified according to the validation mode.
     *
     * @param cell The cell to modify
     * @param value The new value of the cell
     */
    public void setCellValue(Cell cell, int value){
        if(cell == null)
        {
            throw new IllegalArgumentException("Cell cannot be null.");
        }

        // 0 clears the cell; 1 up to the board size are digits.
        if( value < 0 || value > this.puzzle.getSize()){
            throw new IllegalArgumentException("Value must be between 0-9.");
        }

        if( cell.isEditable() ){
            pushAction(new SetCellValueAction(cell, value));

            boolean cellIsValid = true;
            int oldMistakes = mistakes;

            if(value >= 0 && value <= puzzle.getSize()){
                switch (validationMode)
                {
                    case 1:
                    	//Check with original solution - Error limit is possible
						validateBoard();
						if(value > 0)
                    	{
                    		if(value == solution.getCell(cell.getRowIndex(), cell.getColumnIndex()).getValue())
                    		{
                    			// A correct value drops that number from the notes of its row,
                    			// column and block, both on the board and in the generated notes.
                    			removeNoteFromPeers(cell.getRowIndex(), cell.getColumnIndex(), cell.getValue() );
                    			cellIsValid = true;
                    		}
                    		else
                    		{
                                cell.setValid(Boolean.FALSE);
                                // In mode 1 every wrong value adds a mistake at once;
                                // checkGameOver below ends the game when the count reaches 3.
                                mistakes++;
                                cellIsValid = false;
                    		}
                    	}
                        break;

                    case 2:
						validateBoard();
						// Mode 2 relies on the valid flag that validateBoard has just set on the
						// cell.
						if(value > 0 && !cell.isValid())
						{
							mistakes++;
							cellIsValid = false;
						}
                        break;

                    case 3:
                    	//Only a full but invalid board counts as a mistake
                        if(isPuzzleFilled() && !validateBoard())
                        {
                        	mistakes++;
                            cellIsValid = false;
                        }
                        break;
                }
            }

            if(listener != null)
            {
                if (mistakes > oldMistakes) {
                	listener.onMistakesChanged(mistakes);
                }

                if (value > 0 && notifyEnabled) {
                	listener.onCellValueEntered(cell, cellIsValid, false);
                }

                this.puzzle.getSize();
                this.puzzle.getSize();
                // Fires on every entry once the filled count has reached the threshold, not only
                // the first time.
                if (getPuzzle().getFilledCellCount() >= warnThreshold) {
                	listener.onNearlyComplete();
                }

                if (value > 0 && isPuzzleSolved()) {
					listener.onSolutionDetermined();
                }
            }
        	// Runs even without a listener, so a finish is never skipped.
        	checkGameOver();	//always check
        }
    }

	/**
     * Fills the given cell with its solution (skipped on the first call) and reports the next
     * empty cell to the listener.
     *
     * @return true when no empty cell is left
     */
	public boolean autoSolveCell(int r, int c){
		// The first call only reports the first empty cell; every later call fills (r, c) from the
		// solution first. The flag is never cleared once set.
		if(initialized){
    		Cell cell = this.puzzle.getCell(r, c);
    		setCellValue(cell ,solution.getCell(r, c).getValue());
        }else
        {
        	initialized = true;
        }
		for (int row = 0; row < this.puzzle.getSize(); row++) {
			for (int col = 0; col < this.puzzle.getSize(); col++) {
	            Cell cellToCheck = this.puzzle.getCell(row, col);
				if (cellToCheck.getValue() == 0) {
					if(this.listener != null)
					{
						listener.onNextEmptyCell(puzzle.getCell(row,col), solution.getCell(row, col).getValue());
					}
					return false;
	            }
			}
		}
		return true;
	}

	/**
     * Sets the sudoku puzzle board.
     *
     * @param puzzle The puzzle cells
     */
	public void setPuzzle(CellCollection puzzle){
		this.puzzle = puzzle;
		validateBoard();
		this.generateNotes();
		this.commands = new CommandStack(this.puzzle);
	}
    
    /**
	 * Sets the sudoku solution board.
	 * 
	 * @param solution The solution cells
	 */
	public void setSolution(CellCollection solution){
		this.solution = solution;
		validateBoard();
	}


	/**
     * Sets the difficulty with range 0-5 incl..
     *
     * @param difficulty Range 0-5
     */
	public void setDifficulty(int difficulty)
    {
    	// An out-of-range value is logged and the previous difficulty and unlocks are kept.
    	if (difficulty >= 0 && difficulty <= 5) 
    	{
            this.difficulty = difficulty;
            SoodexTools.parseFlags(LevelMgr.getDefaultUnlockTokens(this.difficulty), this.unlockFlags);
    	}else
    	{
    		SoodexApp.logException(new IndexOutOfBoundsException("Difficulty:" + difficulty));
    	}
    }

    /**
     * Sets the score multiplier used for the game.
     *
     * @param value Multiplier
     */
	public void setScoreMultiplier(float value)
    {
        scoreMultiplier = value;

        // The multiplier never drops below 1.
        if(scoreMultiplier < 1){
            scoreMultiplier = 1;
        }
    }

    /**
     * Gets the best score for this game.
     *
     * @return Best score
     */
	public int getBestScore()
    {
        return bestScore;
    }

    /**
     * Stores the number of hints used.
     *
     * @param value Used hints
     */
	public void setHintsUsed(int value)
    {
        this.hintsUsed = value;
    }

    /**
     * Gets the best remaining hints for this game.
     *
     * @return Remaining hints
     */
	public int getBestRemaining()
    {
        return bestRemaining;
    }

    /**
     * Sets the level id and resolves its page.
     * 
     * @param levelId
     */
	public void setLevelId(int levelId)
    {
        this.levelId = levelId;
        resolvePage();
    }
    
    /**
     * Gets the best game time for this game.
     *
     * @return Best game time
     */
	public long getBestTime()
    {
        return bestTime;
    }

    /**
     * Sets the score for the game.
     *
     * @param value Score
     */
	public void setScore(int value)
    {
        this.score = value;
    }

    /**
     * Returns the puzzle board.
     *
     * @return The puzzle cells
     */
	public CellCollection getPuzzle()
    {
        return this.puzzle;
    }

    /**
     * Sets the number of remaining hints.
     *
     * @param value Remaining hints
     */
	public void setRemainingHints(int value)
    {
        remainingHints = value;
    }

    /**
     * Returns the solution board.
     *
     * @return The solution cells
     */
	public CellCollection getSolution()
    {
        return this.solution;
    }

    /**
     * Set last tick time.
     *
     * @param millis
     */
	public void setLastTickMillis(long millis)
    {
        lastTickMillis = millis;
    }

    /**
     * Returns the difficulty as an int.
     *
     * @return Range 0-5
     */
	public int getDifficulty()
    {
        return this.difficulty;
    }

    /**
     * Sets the level number.
     *
     * @param level Level number
     */
	public void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * Returns the score multiplier for the game.
     * @return score multiplier
     */
	public float getScoreMultiplier()
    {
        return this.scoreMultiplier;
    }

    /**
     * Sets the unlock flags from their string form.
     *
     * @param s Encoded unlock flags
     */
    public void setUnlockFlags(String s)
    {
        SoodexTools.parseFlags(s, unlockFlags);
    }

    /**
     * Returns how many hints are used.
     *
     * @return Used hints
     */
	public int getHintsUsed()
    {
        return hintsUsed;
    }

    /**
     * Sets the number of mistakes.
     *
     * @param value Number of mistakes
     */
    public void setMistakes(int value)
    {
        this.mistakes = value;
    }
    
    /**
     * Gets the level id of the game
     * 
     * @return level id
     */
	public int getLevelId()
    {
        return levelId;
    }

    /**
     * Sets the moveCount.
     *
     * @param moveCount Number of moves
     */
    public void setMoveCount(int moveCount)
    {
        this.moveCount = moveCount;
    }

    /**
     * Returns the score for the game.
     *
     * @return Score for the game
     */
	public int getScore()
    {
        return this.score;
    }

    /**
     * Sets the SudokuGame game state integer value on gameState.
     *
     * @param value
     */
    public void setGameState(int value)
    {
        gameState = value;
    }

    /**
     * Returns how many hints remain.
     *
     * @return Remaining hints
     */
	public int getRemainingHints()
    {
        return remainingHints;
    }

    /**
     * Registers a listener for game events like cell validation and game over.
     *
     * @param listener Game listener instance
     */
	public void setListener(SudokuGame_Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Gets the last on game time.
     *
     * @return Last game time
     */
	public long getLastTickMillis()
    {
        return lastTickMillis;
    }
}
