package com.valtetor.sudoku.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.db.SudokuDatabase;
import com.valtetor.sudoku.db.SudokuTokenizer;
import com.valtetor.sudoku.game.CellCollection;
import com.valtetor.sudoku.game.SudokuGame;

import java.util.Random;

/** The quick (classic) game: row 0 of tbl1, which GameActivity opens as "sudoku_id" 0. */
public class QuickGameMgr {

    private static final Random random = new Random();

    /** Stores a new puzzle of the difficulty (1..5), drawn from that tier's levels, as the quick game. */
    public static boolean createGame(Context context, int difficulty) {
        try {
            int[] range = GameModeMgr.getLevelRange(Math.max(1, Math.min(5, difficulty)));
            int level = range[0] + random.nextInt(range[1] - range[0] + 1);
            SudokuTokenizer tokenizer = new SudokuTokenizer(level, 2, random.nextInt(6));

            SudokuGame game = new SudokuGame(context);
            game.setLevelId(0);
            game.setDifficulty(Integer.parseInt(tokenizer.getGroup()));
            game.setLevel(Integer.parseInt(tokenizer.getLevelNumber()));
            game.setPuzzle(CellCollection.deserialize(tokenizer.getPuzzle()));
            game.setSolution(CellCollection.deserialize(tokenizer.getSolution()));
            // SudokuDatabase.insert rewrites row 0, which a first quick game has yet to have.
            ContentValues row = new ContentValues();
            row.put("_id", 0);
            DBManager.getInstance().getWritableDatabase().insertWithOnConflict("tbl1", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            new SudokuDatabase(context).insert(game);
            return true;
        } catch (Exception | ExceptionInInitializerError e) {
            SoodexApp.logException(e);
            return false;
        }
    }
}
