/*
 * Picks a three-character slice of a fixed digit table for each day of one month and turns it into
 * level numbers per difficulty. The constructor derives a start index from the year and month,
 * then fills days 1 to 31 in order through tryAssignLevel. That method refuses a slice whose last
 * two digits match a day already filled, and a bounded search then looks for another index.
 * computeLevelNumber maps a day's slice and a difficulty to a number, and saveDailyLevel stores a
 * game under that number.
 */
package com.valtetor.sudoku.utils;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class DailyChallengeLevelGenerator {
    // digit table from which the level numbers are taken
    private final String digitString = "46709013289869968119345262380514172754382350411744629098155522197655821601626605982820599100941761176904648074066974705697343018143984461754089652971030709071393190767666869350744301729754552053814111999974909844488452845296517356058171283279727446325905140115851628176974900456235220594832616131546334045098570215219195238616597726154018682595939192247199784765550313231486399547939825899168897395815807593148096896362098244341762803831827826044136232004170051649114733638770439247421378801835034498";
    /**
     * Index 0 is never filled. Entries 1 to 31 hold each day's slice, or stay null if no slice
     * could be placed.
     */
    private String[] levels = new String[32];
    private int year, month;

    public DailyChallengeLevelGenerator(int year, int month) {
        this.year = year;
        this.month = month;
        int start = 1;
        // Years up to 2000 skip the table read and keep start at 1. Otherwise two digits at index
        // year - 2000 set the start; if the read or the parse fails, the error is reported and
        // start stays 1.
        if (year > 2000) {
            int fromIdx = year - 2000;
            int toIdx = year - 1998;
            try {
                start = Integer.valueOf(digitString.substring(fromIdx, toIdx));
            } catch (Exception e) {
                SoodexApp.reportException(e, "Y:" + String.valueOf(year));
            }
        }

        // Example: a start of 480 with month 1 becomes 515, then 15 after the wrap.
        start += month * 35;
        if (start > 500) {
            start -= 500;
        }

        for (int i = 1; i < levels.length; i++) {
            // Example: start 490 and day 10 give 500, which wraps to 3.
            int currentStart = start + i;
            if (currentStart > 497) {
                currentStart -= 497;
            }
            boolean success = tryAssignLevel(i, currentStart);
            if (!success) {
                int localInc;
                boolean inc;

                // The fallback walks down from start - i when the first index was above 100,
                // otherwise up from start + 100 + i. It wraps between 0 and 497 and stops after
                // 100 tries. The wrap values 0 and 497 are refused by tryAssignLevel and only use
                // up a try.
                if (currentStart > 100) {
                    localInc = start - i;
                    inc = false;
                } else {
                    localInc = start + 100 + i;
                    inc = true;
                }

                int maxIt = 0;
                while (!success && maxIt < 100) {
                    if (inc) {
                        localInc++;
                    } else {
                        localInc--;
                    }
                    maxIt++;
                    if (localInc < 0) {
                        localInc = 497;
                    }
                    if (localInc > 497) {
                        localInc = 0;
                    }

                    success = tryAssignLevel(i, localInc);
                }
            }
            SoodexApp.logDebug("Daily Challenge", "Day: " + String.valueOf(i) + " Lvl: " + levels[i]);
        }
    }

    private boolean tryAssignLevel(int dayIdx, int newStart) {
        boolean success;
        // Only indices 1 to 496 are accepted. The slice is the three characters starting at
        // newStart.
        if (newStart >= 1 && newStart <= 496) {
            String tempStartDigit = digitString.substring(newStart, newStart + 3);
            success = true;
            for (int l = 1; l < levels.length; l++) {
                if (levels[l] != null) {
                    String checkLvl = levels[l].substring(1);
                    String checkMD = tempStartDigit.substring(1);
                    if (checkLvl.equals(checkMD)) {
                        success = false;
                        break;
                    }
                }
            }

            if (success) {
                levels[dayIdx] = tempStartDigit;
            }
        } else {
            success = false;
        }
        return success;
    }

    public int computeLevelNumber(int diff, int day) {
        int output;
        // Example: slice 123 gives 23 and 123, so difficulties 1 to 4 yield 23, 123, 223 and 323,
        // and any other difficulty yields 523. day must name a filled entry from 1 to 31.
        int lvl2Digit = Integer.valueOf(levels[day].substring(1));
        int lvl3Digit = Integer.valueOf(levels[day]);
        // A zero two-digit part becomes 1. A zero whole slice is reported along with the
        // generator's state and also becomes 1.
        if (lvl2Digit == 0) {
            lvl2Digit = 1;
        }
        String k = null;
        if (lvl3Digit == 0) {
            k = "Lvl3Digit Error!\n" +
                    "Diff:" + String.valueOf(diff) + "\n" +
                    "day:" + String.valueOf(day) + "\n" +
                    "MonLev[]:" + Arrays.toString(levels) + "\n" +
                    "Year:" + String.valueOf(year) + "\n" +
                    "Month:" + String.valueOf(month);
            lvl3Digit = 1;
        }

        if (k != null) {
            Exception ex = new InvalidParameterException();
            SoodexApp.reportException(ex, k);
        }

        switch (diff) {
            case 1:
                output = lvl2Digit;
                break;
            case 2:
                output = lvl2Digit + 100;
                break;
            case 3:
                output = lvl2Digit + 200;
                break;
            case 4:
                output = lvl2Digit + 300;
                break;
            default:
                output = lvl3Digit + 400;
                break;
        }
        return output;
    }

    public boolean saveDailyLevel(int diff, int day, String levelCode) {
        DBManager dbh = DBManager.getInstance();
        // The level number is derived from diff and day, and the game is stored under year, month,
        // day and diff.
        return dbh.saveGame(year, month, day, diff, computeLevelNumber(diff, day), levelCode);
    }
}
