package com.valtetor.sudoku.db;

import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LevelMgr;

public class SudokuTokenizer {

    /**
     * Each row is split into nine tokens by fillTokens; for levels above 400 the row index is the
     * 800-level block, wrapping back to row 0 past the last row.
     */
    final private static String[] baseGrids = {
                                        "1|2|3|4|5|6|7|8|9|",
                                        "4|8|6|7|2|1|3|9|5|",
                                        "8|3|1|6|7|5|9|4|2|",
                                        "5|8|3|4|2|9|7|6|1|",
                                        "1|7|4|3|9|8|2|6|5|",
                                        "7|3|2|8|9|6|4|1|5|",
                                        "2|8|3|7|1|9|6|4|5|",
                                        "9|8|5|2|4|3|7|1|6|",
                                        "6|5|1|9|7|8|3|4|2|",
                                        "3|7|4|6|5|9|1|8|2|",
                                        "4|1|6|8|5|7|2|9|3|"
    };

    final private static String[] modeThreeGrid = {
            "5|1|9|3|6|7|8|2|4|"
    };

    final private static String[] modeFourGrid = {
            "8|6|2|9|1|5|7|4|3|"
    };

    final private static String[] customGrids = {

                                        null,
                                        "2|6|5|1|7|9|8|4|3|",
                                        "3|9|5|4|1|2|6|8|7|",
                                        "6|1|8|2|9|3|5|7|4|",
                                        "7|1|9|6|5|8|3|4|2|",
                                        "9|1|2|5|6|7|3|8|4|"
    };

    final private static String[] rowLabels ={"A","B","C","D","E","F","G","H","I"};

    /**
     * Index 0 is the resource group and index 1 the entry in it; both go into the resource name
     * "DBT_<group>_<entry>".
     */
    private int[] levelPosition = new int[2];
    private String[] tokens = new String[9];
    private String puzzle;
    private String encryptedPuzzle;
    private String solution;
    private String encryptedSolution;
    private int level;
    private String[] parts;

    // Assess the level tokens
    public SudokuTokenizer(int level, int mode) {
        this(level, mode,0);
    }
    public SudokuTokenizer(int level, int mode, int overRideToken) {
        super();


        // Levels outside 1 to 10000 are rejected before any resource lookup.
        if (level <=0 || level > 10000) {
            throw new IllegalArgumentException("Level out of scope (" + String.valueOf(level) + ")");
        }
        if (overRideToken <0 || overRideToken > 5) {
            throw new IllegalArgumentException("Custom token out of scope (" + String.valueOf(overRideToken) + ")");
        }
        if  (mode != 1
                && mode != 2
                && mode != 3
                && mode != 4) {
            throw new IllegalArgumentException("Game Mode out of scope (" + String.valueOf(mode) + ")");
        }
        this.level = level;
        // Initialize internal grid
        initTokens(mode, overRideToken);
        String dbtx = null;

        try {
            // getIdentifier returns 0 for an unknown name, which makes getString throw. That and
            // any split or decryption failure are reported with the raw text and rethrown as
            // ExceptionInInitializerError.
            dbtx = SoodexApp.getAppContext().getString(SoodexApp.getAppContext().getResources().
                        getIdentifier("DBT_" + String.valueOf(levelPosition[0]) + "_" + String.valueOf(levelPosition[1]),
                                "string", SoodexApp.getAppPackage()));
            this.parts = SoodexTools.splitString(dbtx, '|');
            this.puzzle = SoodexCrypt.decrypt(SoodexApp.getAppHash(), this.parts[0]);
            this.solution = SoodexCrypt.decrypt(SoodexApp.getAppHash(), this.parts[1]);
            this.puzzle = this.mapLabels(this.puzzle);
            this.solution = this.mapLabels(this.solution);
            this.encryptedPuzzle = SoodexCrypt.encryptText(SoodexApp.getAppHash(), this.puzzle);
            this.encryptedSolution = SoodexCrypt.encryptText(SoodexApp.getAppHash(), this.solution);

        } catch (Exception e)  {
            SoodexApp.reportException(e, dbtx);
            throw new ExceptionInInitializerError("Unable to get level data");
        }


    }

    private void initTokens(int mode, int overRideToken) {
         // For level up to 400 use puzzle variations
        if (this.level <=400) {
            this.levelPosition = LevelMgr.getLevelPosition(this.level);
            if (mode == 3) {
                SoodexTools.fillTokens(modeThreeGrid[0], this.tokens);
            } else if (mode == 4) {
                SoodexTools.fillTokens(modeFourGrid[0], this.tokens);
            } else if (overRideToken > 0) {
                SoodexTools.fillTokens(customGrids[overRideToken], this.tokens);
            } else {
                SoodexTools.fillTokens(baseGrids[0], this.tokens);
            }
        }  else {
            this.levelPosition[0] = 5;
            // Higher levels all use group 5, tk counts 800-level blocks, and the entry is the
            // offset within a block. Level 401 gives tk 0 and entry 1, level 1200 gives tk 0 and
            // entry 800, and level 1201 gives tk 1 and entry 1.
            int tk = (this.level - 401) / 800;
            this.levelPosition[1] = (this.level - 400) - (tk * 800);
            if (mode == 3) {
                SoodexTools.fillTokens(modeThreeGrid[0], this.tokens);
            } else if (mode == 4) {
                SoodexTools.fillTokens(modeFourGrid[0], this.tokens);
            } else if (overRideToken > 0) {
                SoodexTools.fillTokens(customGrids[overRideToken], this.tokens);
            } else {
                // tk modulo the 11 base rows picks the row, so block 11 (levels 9201 on) comes
                // back round to row 0.
                SoodexTools.fillTokens(baseGrids[tk % baseGrids.length], this.tokens);
            }
        }
    }

    private String mapLabels(String s) {
        // Labels are replaced in order; the tokens are digits and never match a later label, so no
        // cell is replaced twice.
        for (int i = 0; i < 9; i++)  {
            s = s.replace(rowLabels[i], this.tokens[i]);
        }
        return s;
    }

    public String getPuzzle() {
        return puzzle;
    }

    public String getEncryptedPuzzle () { return this.encryptedPuzzle; }

    /**
     * Below 400 the number is the entry within the group; otherwise it is the level minus 300, so
     * level 450 shows 150.
     */
    public String getLevelNumber() {
        if (this.level< 400) {
            return String.valueOf(this.levelPosition[1]);
        } else {
            return String.valueOf(this.level - 300);
        }
    }

    public String getSolution() {
        return solution;
    }

    public String getEncryptedSolution() { return this.encryptedSolution; }

    public String getLevel() {return String.valueOf(this.level); }

    public String getGroup() {
        // Group 5 is reported as 4; other groups are returned as stored.
        if (this.levelPosition[0]==5) {
            return String.valueOf(4);
        } else {
            return String.valueOf(this.levelPosition[0]);
        }
    }

}
