/*
 * Works out which daily challenge month and day apply, either from the app's synced UTC time or
 * from a given past month, and keeps progress and the unlocked day in shared preferences. The
 * clock constructor calls syncWithClock, while the archive constructor calls initForMonth, which
 * sets the day to the month's last day. Date keys are built by joining yearText, monthText and
 * dayText, so those fields must be filled before any key method runs. Current and archive
 * instances save progress under separate preference keys, so neither overwrites the other.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;
import android.database.SQLException;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DailyChallengeMgr {

    /**
     * monthIndex is the zero-based Calendar month and month is one-based, e.g. monthIndex 2 and
     * month 3 for March.
     */
    private int year, month, day, daysInMonth, monthIndex;
    /**
     * The text fields are the zero-padded parts of date keys; storedRecord holds the last record
     * read or saved, in day|difficulty|wheelStage form.
     */
    private String storedRecord = "-1|-1|-1", yearText, monthText, dayText;
    private boolean isArchive = false;

    public DailyChallengeMgr(Context context, int year, int month) {
        // Rejects months before August 2020, the first month counted by getMonthPosition.
        if(year < 2020 || (year == 2020 && month < 8)) throw new IllegalArgumentException("Y:" + String.valueOf(year) + "M:" + String.valueOf(month));
        if(context == null) throw new NullPointerException("Null context");
        isArchive = true;
        if(initForMonth(year, month) == false) throw new NumberFormatException("Not synchronized");
    }

    private boolean initForMonth(int year, int month) {
        if(year <= 2020 && (year != 2020 || month < 8)) return false;
        this.year = year;
        month--;
        monthIndex = month;
        this.month = month + 1;
        GregorianCalendar cal = new GregorianCalendar(this.year, this.monthIndex, 1);
        // An archive month points at its last day, e.g. day 28 for February 2021, so getDateKey
        // yields the key of that final day.
        day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        this.yearText = String.valueOf(this.year);
        this.monthText = String.format(Locale.US, "%02d", this.month);
        this.dayText = String.format(Locale.US, "%02d", this.day);
        this.daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        return true;
    }

    public DailyChallengeMgr(Context context) {
        if(context == null) throw new NullPointerException("Null context");
        if(syncWithClock() == false) throw new NumberFormatException("Not synchronized");
    }

    public static int getMonthPosition(int year, int month) {
        int p;
        if(year == 2020) p = (month - 8);
        else p = (((year - 2021) * 12) + (month + 4));
        if(p < 0) throw new IndexOutOfBoundsException("GetMonthPosition() Y:" + String.valueOf(year) + " M:" + String.valueOf(month));
        else return p;
    }

    public int getPosition() {
        return getMonthPosition(year, month);
    }

    public int getTrophyResId(Context context) {
        // Looks up a drawable named by the month number, e.g. ic_trophy3_raw for March; Android
        // returns 0 when no such resource exists.
        return context.getResources().getIdentifier("ic_trophy" + String.valueOf(getMonth()) + "_raw", "drawable", SoodexApp.getAppPackage());
    }
    public static long getMillisUntilNextDay() {
        long syncTimestamp = SoodexApp.getAdjustedSyncTime();
        if(syncTimestamp == 0) return 0;
        Calendar dcInstant = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar dcNextDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dcInstant.setTimeInMillis(syncTimestamp);
        dcNextDay.clear();
        // Midnight UTC at the start of the day after the sync instant; Calendar rolls a day past
        // the month's end over into the next month.
        dcNextDay.set(dcInstant.get(Calendar.YEAR), dcInstant.get(Calendar.MONTH), dcInstant.get(Calendar.DATE) + 1);
        // The current time is estimated as the sync time plus the time elapsed since the sync, so
        // the result counts down without a fresh sync.
        long now = syncTimestamp + SoodexApp.getTimeSinceSync();
        long timeUntillNextDay = dcNextDay.getTimeInMillis() - now;
        return timeUntillNextDay > 0 ? timeUntillNextDay : 0;
    }

    public static void clearSavedData() {
        SoodexApp.getSpMgr().remove("dc001");
        SoodexApp.getSpMgr().remove("dc001b");
        SoodexApp.getSpMgr().remove("dc001c");
        SoodexApp.getSpMgr().remove("dc002");
        SoodexApp.getSpMgr().remove("dc003");
    }

    public void clearProgress() {
        if(isArchive == false) SoodexApp.getSpMgr().remove("dc001");
        else {
            SoodexApp.getSpMgr().remove("dc001b");
            SoodexApp.getSpMgr().remove("dc001c");
        }
    }

    public int getDateKey() {
        // Example: 2021, 03 and 07 join to 20210307, so later dates compare as larger integers.
        return Integer.valueOf(yearText + monthText + dayText);
    }

    public String getYearMonth() {
        return yearText + monthText;
    }

    public int getDayKey(int day) {
        return Integer.valueOf(yearText + monthText + String.format(Locale.US, "%02d", day));
    }

    public int getDay() {
        return day;
    }

    public int getDaysInMonth() {
        return daysInMonth;
    }

    public int getUnlockedDay() {
        // Defaults to day 1 of the app-wide manager's month. Archive instances answer 0, so their
        // isUnlocked is false, because date keys are positive.
        if(!isArchive) return SoodexApp.getSpMgr().getInt("dc002", SoodexApp.getDailyChallengeMgr().getDayKey(1));
        else return 0;
    }

    public int getMonth() {
        return month;
    }

    /**
     * Record format is day|difficulty|wheelStage. Archive data is read only if dc001c names this
     * year-month; otherwise the last held record is kept.
     */
    public int[] getStoredPositions() {
        if(isArchive == false) storedRecord = SoodexApp.getSpMgr().getString("dc001", "-1|-1|-1");
        else {
            String keyYM = yearText + monthText;
            String s = SoodexApp.getSpMgr().getString("dc001c", null);
            if(keyYM != null && keyYM.equals(s)) storedRecord = SoodexApp.getSpMgr().getString("dc001b", storedRecord);
        }
        return SoodexTools.splitToInts(storedRecord, '|');
    }

    public int getYear() {
        return year;
    }

    public boolean isPastMonth() {
        return isArchive;
    }

    public boolean isUnlocked() {
        return getDateKey() <= getUnlockedDay();
    }

    public void resetUnlockedDay() {
        if(!isArchive) SoodexApp.getSpMgr().putInt("dc002", SoodexApp.getDailyChallengeMgr().getDayKey(1));
    }

    public void updateUnlockedDay(int dateKey) {
        // The unlocked day only moves forward: a key at or below the stored one leaves it
        // unchanged.
        if(!isArchive && dateKey > getUnlockedDay()) SoodexApp.getSpMgr().putInt("dc002", dateKey);
    }

    public void saveProgress(int day, int difficulty, int wheelStage) {
        storedRecord = String.valueOf(day) + "|" + String.valueOf(difficulty) + "|" + String.valueOf(wheelStage);
        if(isArchive == false) SoodexApp.getSpMgr().putString("dc001", storedRecord);
        else {
            SoodexApp.getSpMgr().putString("dc001b", storedRecord);
            // Tags the archive record with its year-month so that getStoredPositions ignores it
            // for other months.
            SoodexApp.getSpMgr().putString("dc001c", yearText + monthText);
        }
    }

    public boolean syncWithClock() {
        long syncTimestamp = SoodexApp.getAdjustedSyncTime();
        if(syncTimestamp == 0) return false;
        Calendar dcNowInstant = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        dcNowInstant.setTimeInMillis(syncTimestamp);
        year = dcNowInstant.get(Calendar.YEAR);
        monthIndex = dcNowInstant.get(Calendar.MONTH);
        month = monthIndex + 1;
        day = dcNowInstant.get(Calendar.DATE);
        yearText = String.valueOf(year);
        monthText = String.format(Locale.US, "%02d", month);
        dayText = String.format(Locale.US, "%02d", day);
        GregorianCalendar cal = new GregorianCalendar(year, monthIndex, 1);
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The next UTC day has already begun: move on to it, staying within this month
        if(getMillisUntilNextDay() <= 0 && day < daysInMonth) dayText = String.format(Locale.US, "%02d", ++day);
        // When the progress key does not validate for this year-month, rows with _id above
        // yyyymm00 (e.g. 20210300 for March 2021) are deleted from tbl3. A database error is
        // ignored and the sync still returns true.
        if(UserMgr.validateDcProgressKey(yearText + monthText) == false) {
            try {
                DBManager.getInstance().deleteRows("tbl3", "_id > " + yearText + monthText + "00");
            } catch (SQLException ex) {
                // ignored
            }
        }
        return true;
    }
}
