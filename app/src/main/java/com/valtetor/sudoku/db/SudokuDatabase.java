/*
 * Reads and writes Sudoku levels in one SQLite table, "tbl1" unless setTableName changes it, using
 * the database handles of the shared DBManager instance. loadGame rebuilds a full SudokuGame from
 * the row whose _ID matches. Its puzzle and solution must decrypt, while each progress column
 * falls back to a default when missing or unreadable. loadGameSummary reads only the identity,
 * state and best-result columns. update encrypts the game's progress back into its row, and insert
 * writes puzzle, solution and nulled progress columns. The key is the MY_APP_HASH string resource,
 * looked up on each call.
 */
package com.valtetor.sudoku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.LevelMgr;
import com.valtetor.sudoku2.R;

public class SudokuDatabase {
	
	/**
	 * Raised when a row's identity or grid data can't be read. loadGame throws it unchecked
	 * through sneakyThrow, so its signature has no throws clause, while loadGameSummary declares
	 * it.
	 */
	public class SudokuGameException extends Exception {
		public SudokuGameException(String msg)  {super(msg);}
	}

	private Context context;
	private DBManager dbManager;
    private SQLiteStatement statement;
    /**
     * Every query and write in this class uses this table, so a setTableName call redirects all
     * later calls on the instance.
     */
    private String tableName;
    
    public  SudokuDatabase(Context context) {
    	this.tableName = "tbl1";
    	this.context = context;
    	this.dbManager = DBManager.getInstance();
    }
    
    /**
     * Releases the cached statement if one is held; the DBManager handles are not touched here.
     */
    public void close() {
        if (statement != null)
            statement.close();
    }

   /**
    * Returns a fully built game for the row whose _ID equals levelId, or null when no row matches.
    * The identity columns and both decrypted grids are required, and a failure there aborts with
    * SudokuGameException. Every other column is optional: a null, undecryptable or unparsable
    * value keeps its default, so an unreadable fld5 gives gameState 1 and an unreadable fld12
    * gives score 0.
    */
   public SudokuGame loadGame(int levelId)  {

       SoodexApp.logDebug("DB", "Load #" + levelId + " from " + tableName);
       SQLiteQueryBuilder builder;

       builder = new SQLiteQueryBuilder();
       builder.setTables(tableName);
       // Add the level ID as where condition
       builder.appendWhere(BaseColumns._ID + "=" + String.valueOf(levelId));
       final String MY_APP_HASH = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);

       Cursor cursor = null;
       try {
       cursor = builder.query(dbManager.getReadableDatabase(), null,
               null, null, null, null, null);
       // moveToFirst is false for an empty result; that branch only logs, and the method then
       // returns null.
       if (cursor.moveToFirst())
           {

               // These defaults are the values used when a column can't be read, and they also
               // appear in the error text if reading the identity columns fails.
               int id = 1;
               int difficulty = 1;
               int level = 1;
               String puzzle;
               String solution;
               int gameState = 1;
               int mistakes = 0;
               int hintsUsed = 0;
               int moveCount = 0;
               long elapsedTime = 0;
               long lastTickElapsedTime = 0;
               int remainingHints = 0;
               int currentScore = 0;
               long bestTime = 0;
               int bestRemaining = 0;
               int bestScore = 0;
               float multiplier = 0;
               String unlockTokens;

           try {
               id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
               difficulty = cursor.getInt(cursor.getColumnIndexOrThrow("fld1"));
               level = cursor.getInt(cursor.getColumnIndexOrThrow("fld2"));
               /// Test for invalid basic data
               if (difficulty < 0) difficulty = 1;
               if (difficulty > 5) difficulty = 5;
           } catch (Exception e) {
               // The leading throw only tells the compiler this branch ends; sneakyThrow itself
               // throws the checked exception without a throws clause.
               throw sneakyThrow(new SudokuGameException("Error accesing basic level info (" + id + "|" + difficulty +"|" + level));
           }

           try {
               puzzle = SoodexCrypt.decrypt(MY_APP_HASH,
                       cursor.getString(cursor.getColumnIndexOrThrow("fld3")));
           } catch (Exception e) {
               throw sneakyThrow(new SudokuGameException("Error accesing data I/S"));
           }
           try {
               solution = SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld4")));
           } catch (Exception e) {
               throw sneakyThrow(new SudokuGameException("Error accesing data I/S"));
           }
           // Catches decrypt returning null instead of throwing. Either grid missing aborts the
           // load, and the message flags which one was null.
           if ( puzzle == null || solution == null) {
               throw sneakyThrow(new SudokuGameException("NULL Data! DI:" + String.valueOf(puzzle==null) + " DS:" + String.valueOf(solution==null)));
           }

               // Each progress column is decrypted and parsed in its own try, so one corrupt value
               // resets only that field and the load goes on.
               try{
                   gameState = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld5"))));
               } catch (Exception e) {
                   gameState=1;
               }
               try {
                   mistakes = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld7"))));
               } catch (Exception e) {
                   mistakes = 0;
               }

               try {
                   hintsUsed = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld8"))));
               } catch (Exception e) {
                   hintsUsed = 0;
               }

               try {
                   moveCount = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld9"))));
               } catch (Exception e) {
                   moveCount = 0;
               }

               try{
                   elapsedTime = Long.parseLong(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld6"))));
               } catch (Exception e ) {
                   elapsedTime = 0;
               }

               try{
                   lastTickElapsedTime = Long.parseLong(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld10"))));
               } catch (Exception e) {
                   lastTickElapsedTime = 0;
               }

               try{
                   remainingHints = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld11"))));
               } catch (Exception e) {
                   remainingHints = 0;
               }

               try{
                   currentScore = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld12"))));
               } catch (Exception e) {
                   currentScore = 0;
               }

               try{
                   bestTime = Long.parseLong(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld13"))));
               } catch (Exception e) {
                   bestTime = 0;
               }

               try{
                   bestRemaining = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld14"))));
               } catch (Exception e) {
                   bestRemaining = 0;
               }

               try{
                   bestScore = Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld15"))));
               } catch (Exception e) {
                   bestScore = 0;
               }

              try{
                   multiplier = Float.parseFloat(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld17"))));
               } catch (Exception e) {
                   multiplier = 0;
               }

               // If decrypt returns null, String.valueOf yields the four-character text "null",
               // which the length check below then replaces.
               try{
                 unlockTokens = String.valueOf(SoodexCrypt.decrypt(MY_APP_HASH,
                           cursor.getString(cursor.getColumnIndexOrThrow("fld18"))));

               } catch (Exception e) {
                   unlockTokens = LevelMgr.getDefaultUnlockTokens(difficulty);
               }

                 // Adjust the unlock mask
               if (unlockTokens == null || unlockTokens.length() < 14) {
                       unlockTokens = LevelMgr.getDefaultUnlockTokens(difficulty);
                }



                // When coins are not unlimited, the stored tokens are discarded and rebuilt from
                // three boolean preferences, each defaulting to true, giving text such as
                // "true|true|false".
                if (!CoinMgr.isUnlimited()) {
                          unlockTokens = SoodexApp.getSpMgr().getBoolean("sp_g004", true)
                            + "|" + SoodexApp.getSpMgr().getBoolean("sp_g003", true)
                            + "|" + SoodexApp.getSpMgr().getBoolean("sp_g002", true);

                }


          SudokuGame game;
            game = new SudokuGame(context);
           // Validation mode comes from the current game setup, not from the stored row.
           game.setValidationMode(GameSetupMgr.getValidationMode());
           game.setLevelId(id);
            game.setDifficulty(difficulty);
            game.setLevel(level);
            game.setPuzzle(CellCollection.deserialize(puzzle));
            game.setSolution(CellCollection.deserialize(solution));
            game.setGameState(gameState);
            game.setElapsedMillis(elapsedTime);
            game.setMistakes(mistakes);
            game.setHintsUsed(hintsUsed);
            game.setMoveCount(moveCount);
            game.setLastTickMillis(lastTickElapsedTime);
            game.setRemainingHints(remainingHints);
            game.setScore(currentScore);
            game.setBestTime(bestTime);
            game.setBestRemaining(bestRemaining);
            game.setBestScore(bestScore);
            game.setScoreMultiplier(multiplier);
            game.setUnlockFlags(unlockTokens);

          return game;
        } else {
            SoodexApp.logDebug("DB", "FAILED to Load #" + levelId + " QueryBuilder: " + builder.toString());
        }
       } finally {
           // Runs on every path, including the unchecked exceptions thrown above, so the cursor is
           // never left open.
           if (cursor != null)
               cursor.close();
        }
    return null;
    }

    /**
     * Lighter load that reads only _ID, difficulty, level, game state and the three best-result
     * columns; grids and progress stay unset on the returned game. Unlike loadGame, any failure
     * here, including one corrupt encrypted value, throws the declared exception. A missing row
     * returns null.
     */
    public SudokuGame loadGameSummary(int levelId)  throws SudokuGameException {

        SoodexApp.logDebug("DB", "Load #" + levelId);

        SQLiteQueryBuilder builder;

        builder = new SQLiteQueryBuilder();
        builder.setTables(tableName);
        // Find level by ID
        builder.appendWhere(BaseColumns._ID + "=" + String.valueOf(levelId));
        final String MY_APP_HASH = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);

        Cursor cursor = null;
        try {
            cursor = builder.query(dbManager.getReadableDatabase(), null,
                    null, null, null, null, null);
            if (cursor.moveToFirst())
            {
                // The -1 starting values show up only in the exception message, marking the fields
                // not yet read when a failure happened.
                int id = -1;
                int difficulty = -1;
                int level = -1;
                int gameState = -1;
                long bestTime = 0;
                int bestRemaining = 0;
                int bestScore = 0;

                try {
                    // Get basic info
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
                    difficulty = cursor.getInt(cursor.getColumnIndexOrThrow("fld1"));
                    level = cursor.getInt(cursor.getColumnIndexOrThrow("fld2"));
                    // A SQL NULL gives state 1, and NULL best-result columns give 0. Only non-null
                    // values are decrypted and parsed, so a row whose progress columns were nulled
                    // by insert loads without error.
                    gameState = cursor.getString(cursor.getColumnIndexOrThrow("fld5")) != null ?
                            Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                            cursor.getString(cursor.getColumnIndexOrThrow("fld5")))) : 1;
                    bestTime = cursor.getString(cursor.getColumnIndexOrThrow("fld13")) != null?
                            Long.parseLong(SoodexCrypt.decrypt(MY_APP_HASH,
                            cursor.getString(cursor.getColumnIndexOrThrow("fld13")))) : 0;
                    bestRemaining = cursor.getString(cursor.getColumnIndexOrThrow("fld14")) !=null?
                            Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                            cursor.getString(cursor.getColumnIndexOrThrow("fld14")))) : 0;
                    bestScore = cursor.getString(cursor.getColumnIndexOrThrow("fld15")) != null ?
                        Integer.parseInt(SoodexCrypt.decrypt(MY_APP_HASH,
                        cursor.getString(cursor.getColumnIndexOrThrow("fld15")))) : 0;
                } catch (Exception e) {
                    throw new SudokuGameException("Error accesing basic level info (" + id + "|" + difficulty +"|" + level);
                }

            SudokuGame game;
             game = new SudokuGame(context);
            game.setLevelId(id);
            game.setDifficulty(difficulty);
            game.setLevel(level);
            game.setGameState(gameState);
            game.setBestTime(bestTime);
            game.setBestRemaining(bestRemaining);
            game.setBestScore(bestScore);
            return game;
            }
         } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Stores difficulty, level and the encrypted grids, and NULLs every progress column so later
     * loads fall back to their defaults. If encryption throws, the exception is only logged and
     * the database write still runs with the values put so far.
     */
    public void insert(SudokuGame game) {
        ContentValues values;
        String MY_APP_HASH;
        values = new ContentValues();

        MY_APP_HASH = SoodexApp.getAppContext().getString(R.string.MY_APP_HASH);

        try {
            values.put("fld1", game.getDifficulty());
            values.put("fld2", game.getLevel());
            values.put("fld3", SoodexCrypt.encryptText(MY_APP_HASH, game.getPuzzle().serialize()));
            values.put("fld4",  SoodexCrypt.encryptText(MY_APP_HASH, game.getSolution().serialize()));
            values.putNull("fld5");
            values.putNull("fld6");
            values.putNull("fld7");
            values.putNull("fld8");
            values.putNull("fld9");
            values.putNull("fld10");
            values.putNull("fld11");
            values.putNull("fld12");
            values.putNull("fld13");
            values.putNull("fld14");
            values.putNull("fld15");
            values.putNull("fld17");
            values.putNull("fld18");
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        dbManager.getWritableDatabase().update(tableName, values,
                BaseColumns._ID + "=0", null);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Encrypts all progress columns, but not difficulty, level or solution, into the row whose _ID
     * equals the game's level ID. It returns false only when an exception is caught and logged.
     * The int count returned by update is not checked, so matching no row still returns true.
     */
    public boolean update(SudokuGame game) {
        ContentValues values;
        SoodexApp.logDebug("DB", "Update #" + game.getLevelId());

        values = new ContentValues();
        String MY_APP_HASH =context.getString(R.string.MY_APP_HASH);
        try {

            values.put("fld3", SoodexCrypt.encryptText(MY_APP_HASH, game.getPuzzle().serialize()));
            values.put("fld5", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getGameState()));
            // Long and float values are turned into text before encryptText, while int values go
            // through encryptNumber; loadGame parses each back with the matching parse method.
            values.put("fld6", SoodexCrypt.encryptText(MY_APP_HASH, String.valueOf(game.getElapsedTime())));
            values.put("fld7", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getMistakes()));
            values.put("fld8", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getHintsUsed()));
            values.put("fld9", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getMoveCount()));
            values.put("fld10", SoodexCrypt.encryptText(MY_APP_HASH, String.valueOf(game.getLastTickMillis())));
            values.put("fld11", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getRemainingHints()));
            values.put("fld12", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getScore()));
            values.put("fld13", SoodexCrypt.encryptText(MY_APP_HASH, String.valueOf(game.getBestTime())));
            values.put("fld14", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getBestRemaining()));
            values.put("fld15", SoodexCrypt.encryptNumber(MY_APP_HASH, game.getBestScore()));
            values.put("fld17", SoodexCrypt.encryptText(MY_APP_HASH, String.valueOf(game.getScoreMultiplier()))) ;
            // The unlock flags are flattened to text here, and loadGame reads that text back from
            // fld18.
            values.put("fld18", SoodexCrypt.encryptText(MY_APP_HASH, SoodexTools.flagsToString(game.getUnlockFlags()))) ;
            if (dbManager==null) {
               dbManager = DBManager.getInstance();
            }
            //  Find level ID to update data
            dbManager.getWritableDatabase().update(tableName, values,
                    BaseColumns._ID + "=" + game.getLevelId(), null);
            return true;
        } catch (Exception e) {
            SoodexApp.logException(e);
            return false;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so this unchecked cast lets a checked
        // exception be thrown undeclared; the method never returns normally.
        throw (T) thrown;
    }

}
