/*
 * Derives level ids for one event of a year from a fixed digit table. Each of levels 1 to 25 gets
 * a three-character slice, computeLevelId turns a slice and a difficulty into an id, and
 * saveEventLevel stores a game under that id. The constructor computes a start index from the year
 * and the event's ordinal, then fills the levels in order through tryAssignLevel. That method
 * refuses a slice whose last two digits already appear, and a bounded search then looks elsewhere.
 * The table differs from the daily-challenge one, so the same start gives different ids.
 */
package com.valtetor.sudoku.utils;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.EventMgr;

import java.security.InvalidParameterException;
import java.util.Arrays;

public class EventLevelGenerator {
    // digit table from which the level ids are taken
    private final String digitString = "45284529522059483261613154633404509857072744632590512059910094176117690464807406697421521919523861659772615401868259593919224719978476555803831827826044136265173560581712832797056973430181439844617540401158516281769749004546709013289869968119345262380514172754382350411744629098155522197655821601626605982889652971030709071393190767666869350744301729754552003132314863995479398258991688973958158075931480968963620982443417625381411199997490984448862332004170051649114733638770439247421378801835034498";
    private String[] levels = new String[26];
    private int year, eventIdInt;

    public EventLevelGenerator(int year, EventMgr.EventId eventId) {
        this.year = year;
        this.eventIdInt = eventId.ordinal();
        int start = 1;

        // There is no year guard here. A year before 2000 gives a negative index, so substring
        // throws, the error is reported and start stays 1.
        int fromIdx = year - 2000;
        int toIdx = year - 1998;
        try {
            start = Integer.valueOf(digitString.substring(fromIdx, toIdx));
        } catch (Exception e) {
            SoodexApp.reportException(e, "Y:" + String.valueOf(year));
        }

        // Each event ordinal shifts the start by 35. For example, a start of 20 with ordinal 3
        // gives 125; a value above 500 is wrapped back by 500.
        start += eventIdInt * 35;
        if (start > 500) {
            start -= 500;
        }

        for (int i = 1; i < levels.length; i++) {
            // Level i first tries start + i, reduced by 497 once it passes 497.
            int currentStart = start + i;
            if (currentStart > 497) {
                currentStart -= 497;
            }
            boolean success = tryAssignLevel(i, currentStart);
            if (!success) {
                int localInc;
                boolean inc;

                // After a refusal, the search runs down from start - i if the first index was
                // above 100, else up from start + 100 + i, wrapping at 0 and 497. If 100 tries all
                // fail, levels[i] stays null.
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
            SoodexApp.logDebug("Event", "Level: " + String.valueOf(i) + " LevelId: " + levels[i]);
        }
    }

    private boolean tryAssignLevel(int levelIdx, int newStart) {
        boolean success;
        if (newStart >= 1 && newStart <= 496) {
            String tempStartDigit = digitString.substring(newStart, newStart + 3);
            success = true;
            // Only the last two characters are compared, so two slices that differ just in their
            // first digit count as duplicates.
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
                levels[levelIdx] = tempStartDigit;
            }
        } else {
            success = false;
        }
        return success;
    }

    public int computeLevelId(int diff, int day) {
        int output;
        // Example: slice 074 gives 74 for both parts, so difficulty 2 yields 174 and the default
        // branch yields 474. day indexes levels and must be 1 to 25.
        int lvl2Digit = Integer.valueOf(levels[day].substring(1));
        int lvl3Digit = Integer.valueOf(levels[day]);
        if (lvl2Digit == 0) {
            lvl2Digit = 1;
        }
        String k = null;
        if (lvl3Digit == 0) {
            k = "Lvl3Digit Error!\n" +
                    "Diff:" + String.valueOf(diff) + "\n" +
                    "day:" + String.valueOf(day) + "\n" +
                    "MonLev[]:" + Arrays.toString(levels) + "\n" +
                    "Year:" + String.valueOf(year);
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

    public boolean saveEventLevel(int eventOrdinal, int row, int diff, String levelCode) {
        DBManager dbh = DBManager.getInstance();
        // row is used as the index into levels for the id. eventOrdinal is passed on unchanged and
        // is not checked against the ordinal this generator was built with.
        return dbh.saveAltGame(year, eventOrdinal, row, diff, computeLevelId(diff, row), levelCode);
    }
}
