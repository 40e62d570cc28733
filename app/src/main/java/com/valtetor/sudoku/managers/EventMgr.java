/*
 * Describes one seasonal puzzle event for the server's current year: which event it is, when it
 * runs, its medals and theme, and whether it is finished, upcoming, active or forthcoming.
 * Parallel static tables indexed by EventId ordinal supply each event's title, layout, medal
 * thresholds and drawables, entry requirement, duration and start-date rule. Construction needs a
 * completed server sync; it reads the tables, and computeSchedule then builds UTC start and end
 * calendars from the server clock, derives the status and formats a date range. getActiveEvent
 * walks events in declaration order to pick the first one not finished, and saveState,
 * loadSavedState and resetSavedState keep one event's level, difficulty and wheel position under a
 * single key in the store from SoodexApp.getSpMgr().
 */
package com.valtetor.sudoku.managers;

import android.content.Context;

import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Each instance is bound to one EventId for its lifetime. After construction only refresh()
 * changes its schedule, and only when the server time has advanced.
 */
public class EventMgr {
    /**
     * Declaration order matters: every static table is indexed by ordinal, getActiveEvent scans
     * ordinals from 1 upward, and saved state stores the ordinal. Reordering or inserting a value
     * shifts all of these. NONE at ordinal 0 never gets a schedule.
     */
    public enum EventId {
        NONE,
        ZODIAC,
        MASTER,
        LUNAR_NEW_YEAR,
        LOVE,
        CIRCUS,
        SPRING,
        SPORTS,
        EARTH,
        JURASSIC,
        MEDIEVAL,
        DRAGON,
        SUMMER,
        JULY_4TH,
        WONDERS,
        SPACE,
        FAIRY_TALES,
        PETS,
        PREHISTORY,
        FUTURE,
        AUTUMN,
        FOOD,
        HALLOWEEN,
        MUSIC,
        BIRTHDAY,
        METEOR,
        OCEAN,
        WINTER,
        NEW_YEAR
    }

    /**
     * Only copied from requisiteTypes and returned by getRequisiteType; nothing in this class
     * checks it.
     */
    public enum EventRequisiteType {
        NONE,
        STARS,
        MASTER,
        PRO
    }

    public enum EventRequisiteStatus {
        MET_FREE,
        NOT_MET_BUY_COINS,
        NOT_MET_BUY_PRO
    }

    /**
     * getMedalType returns the highest tier whose threshold is reached; NONE means fewer points
     * than one medal unit.
     */
    public enum EventMedalType {
        NONE,
        BRONZE,
        SILVER,
        GOLD
    }

    /**
     * computeSchedule picks a value by comparing the server time against start minus three days,
     * start, and end. FORTHCOMING is the fallback and covers times before the three-day window.
     */
    public enum EventStatusType {
        FINISHED,
        UPCOMING,      //  Within the three days before the start
        ACTIVE,
        FORTHCOMING
    }

    /**
     * DAY turns a table row into a fixed day of the month; DAY_WEEK turns it into the n-th given
     * weekday through computeWeekdayDate.
     */
    private enum EventDateTriggerType {
        DAY,
        DAY_WEEK
    }

    //  Unlocked Level Status
    public enum UnlockedLevelDifficulty {
        EVENT,          //  Index of the event
        LEVEL,          //  Index of the level
        DIFFICULTY,     //  Index of the difficulty
        WHEEL_INDEX     //  Index of the wheel
    }

    /**
     * Holds one string resource per ordinal, with NONE at 0. lookupTitleResIdAt indexes it
     * directly, so any index outside 0 to 28 throws.
     */
    private final static int[] titleResIds = new int[]{
            R.string.EV_00_Title,
            R.string.EV_01_Title,
            R.string.EV_02_Title,
            R.string.EV_03_Title,
            R.string.EV_04_Title,
            R.string.EV_05_Title,
            R.string.EV_06_Title,
            R.string.EV_07_Title,
            R.string.EV_08_Title,
            R.string.EV_09_Title,
            R.string.EV_10_Title,
            R.string.EV_11_Title,
            R.string.EV_12_Title,
            R.string.EV_13_Title,
            R.string.EV_14_Title,
            R.string.EV_15_Title,
            R.string.EV_16_Title,
            R.string.EV_17_Title,
            R.string.EV_18_Title,
            R.string.EV_19_Title,
            R.string.EV_20_Title,
            R.string.EV_21_Title,
            R.string.EV_22_Title,
            R.string.EV_23_Title,
            R.string.EV_24_Title,
            R.string.EV_25_Title,
            R.string.EV_26_Title,
            R.string.EV_27_Title,
            R.string.EV_28_Title};

    /**
     * Holds a grid layout per ordinal, and several events share one layout. NONE has 0, which is
     * not a valid Android resource id.
     */
    private final static int[] layoutResIds = new int[]{0,
            R.layout.grid_event_5x5_f,
            R.layout.grid_event_4x4_b,
            R.layout.grid_event_5x5_a,
            R.layout.grid_event_3x3_c,
            R.layout.grid_event_4x4_c,
            R.layout.grid_event_5x5_d,
            R.layout.grid_event_5x5_b,
            R.layout.grid_event_3x3_b,
            R.layout.grid_event_4x4_b,
            R.layout.grid_event_3x3_a,
            R.layout.grid_event_4x4_a,
            R.layout.grid_event_5x5_e,
            R.layout.grid_event_3x3_b,
            R.layout.grid_event_4x4_c,
            R.layout.grid_event_4x4_a,
            R.layout.grid_event_3x3_a,
            R.layout.grid_event_5x5_c,
            R.layout.grid_event_4x4_c,
            R.layout.grid_event_5x5_c,
            R.layout.grid_event_5x5_d,
            R.layout.grid_event_4x4_a,
            R.layout.grid_event_4x4_b,
            R.layout.grid_event_5x5_f,
            R.layout.grid_event_3x3_c,
            R.layout.grid_event_5x5_e,
            R.layout.grid_event_5x5_b,
            R.layout.grid_event_5x5_e,
            R.layout.grid_event_5x5_d};

    /**
     * Holds the points needed for bronze; silver needs twice this and gold three times. For CIRCUS
     * (ordinal 5) the unit is 12, so the thresholds are 12, 24 and 36 points.
     */
    private final static int[] medalUnits = new int[]{0,
            25,
            16,
            25,
            5,
            12,
            15,
            21,
            9,
            16,
            9,
            16,
            15,
            9,
            12,
            16,
            9,
            13,
            12,
            13,
            15,
            16,
            16,
            25,
            5,
            15,
            21,
            15,
            15};

    /**
     * Holds the entry requirement per ordinal. The constructor copies it into requisiteType.
     */
    private final static EventRequisiteType[] requisiteTypes = new EventRequisiteType[]{EventRequisiteType.NONE,
            EventRequisiteType.NONE,
            EventRequisiteType.MASTER,
            EventRequisiteType.NONE,
            EventRequisiteType.PRO,
            EventRequisiteType.NONE,
            EventRequisiteType.STARS,
            EventRequisiteType.PRO,
            EventRequisiteType.NONE,
            EventRequisiteType.NONE,
            EventRequisiteType.MASTER,
            EventRequisiteType.PRO,
            EventRequisiteType.NONE,
            EventRequisiteType.NONE,
            EventRequisiteType.STARS,
            EventRequisiteType.MASTER,
            EventRequisiteType.MASTER,
            EventRequisiteType.NONE,
            EventRequisiteType.PRO,
            EventRequisiteType.NONE,
            EventRequisiteType.STARS,
            EventRequisiteType.PRO,
            EventRequisiteType.NONE,
            EventRequisiteType.MASTER,
            EventRequisiteType.NONE,
            EventRequisiteType.STARS,
            EventRequisiteType.PRO,
            EventRequisiteType.STARS,
            EventRequisiteType.NONE};

    /**
     * Holds the number of days added to the start date to reach the end date. CIRCUS has 3, so a
     * start at 10:00 UTC on the 7th ends at 23:59:59 UTC on the 10th.
     */
    private final static int[] durationDays = new int[]{0,
            10,
            6,
            14,
            2,
            3,
            6,
            6,
            3,
            5,
            2,
            6,
            6,
            3,
            5,
            5,
            3,
            4,
            4,
            6,
            6,
            6,
            6,
            7,
            1,
            6,
            6,
            6,
            7};

    /**
     * DAY reads triggerDays, and DAY_WEEK reads triggerDaysOfWeek and triggerWeekOccurrences; both read
     * triggerMonths. LUNAR_NEW_YEAR and LOVE take their dates from their own helpers instead.
     */
    private final static EventDateTriggerType[] triggerTypes = new EventDateTriggerType[]{
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY_WEEK,
            EventDateTriggerType.DAY,
            EventDateTriggerType.DAY};

    //  For DAY trigger, the day of the month
    private final static int[] triggerDays = new int[]{1,
            4,
            17,
            10,
            0,
            0,
            0,
            1,
            19,
            0,
            0,
            0,
            0,
            1,
            0,
            0,
            0,
            0,
            26,
            0,
            0,
            10,
            25,
            2,
            11,
            18,
            0,
            15,
            24};

    //  For DAY_WEEK trigger, the Day of Week, 1 - Sunday, ..., 7 - Saturday
    private final static int[] triggerDaysOfWeek = new int[]{0,
            0,
            0,
            0,
            6,
            6,
            2,
            0,
            0,
            6,
            7,
            2,
            2,
            0,
            3,
            2,
            6,
            6,
            0,
            2,
            2,
            0,
            0,
            0,
            0,
            0,
            2,
            0,
            0};

    //  For DAY_WEEK trigger, which occurrence of that Day of Week in the month, 1st, 2nd, ...
    private final static int[] triggerWeekOccurrences = new int[]{0, 0, 0, 0, 1, 1, 3, 0, 0, 1, 3, 2, 3, 0, 2, 3, 1, 3, 0, 1, 3, 0, 0, 0, 0, 0, 1, 0, 0};

    //  Month (0-11) in which the event starts
    private final static int[] triggerMonths = new int[]{0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 9, 9, 10, 10, 10, 11, 11, 11};

    /**
     * Holds the gold drawable per ordinal; several events reuse one design, and NONE points at
     * design 01. The silver and bronze tables follow the same ordering and must stay aligned with
     * it.
     */
    private final static int[] goldMedalIds = new int[]{R.drawable.ic_medal_01_gold,
            R.drawable.ic_medal_07_gold,
            R.drawable.ic_medal_01_gold,
            R.drawable.ic_medal_05_gold,
            R.drawable.ic_medal_02_gold,
            R.drawable.ic_medal_03_gold,
            R.drawable.ic_medal_04_gold,
            R.drawable.ic_medal_06_gold,
            R.drawable.ic_medal_08_gold,
            R.drawable.ic_medal_09_gold,
            R.drawable.ic_medal_10_gold,
            R.drawable.ic_medal_11_gold,
            R.drawable.ic_medal_12_gold,
            R.drawable.ic_medal_13_gold,
            R.drawable.ic_medal_14_gold,
            R.drawable.ic_medal_01_gold,
            R.drawable.ic_medal_02_gold,
            R.drawable.ic_medal_03_gold,
            R.drawable.ic_medal_04_gold,
            R.drawable.ic_medal_05_gold,
            R.drawable.ic_medal_06_gold,
            R.drawable.ic_medal_07_gold,
            R.drawable.ic_medal_08_gold,
            R.drawable.ic_medal_09_gold,
            R.drawable.ic_medal_10_gold,
            R.drawable.ic_medal_11_gold,
            R.drawable.ic_medal_12_gold,
            R.drawable.ic_medal_13_gold,
            R.drawable.ic_medal_14_gold};

    /**
     * Same ordering as goldMedalIds.
     */
    private final static int[] silverMedalIds = new int[]{R.drawable.ic_medal_01_silver,
            R.drawable.ic_medal_07_silver,
            R.drawable.ic_medal_01_silver,
            R.drawable.ic_medal_05_silver,
            R.drawable.ic_medal_02_silver,
            R.drawable.ic_medal_03_silver,
            R.drawable.ic_medal_04_silver,
            R.drawable.ic_medal_06_silver,
            R.drawable.ic_medal_08_silver,
            R.drawable.ic_medal_09_silver,
            R.drawable.ic_medal_10_silver,
            R.drawable.ic_medal_11_silver,
            R.drawable.ic_medal_12_silver,
            R.drawable.ic_medal_13_silver,
            R.drawable.ic_medal_14_silver,
            R.drawable.ic_medal_01_silver,
            R.drawable.ic_medal_02_silver,
            R.drawable.ic_medal_03_silver,
            R.drawable.ic_medal_04_silver,
            R.drawable.ic_medal_05_silver,
            R.drawable.ic_medal_06_silver,
            R.drawable.ic_medal_07_silver,
            R.drawable.ic_medal_08_silver,
            R.drawable.ic_medal_09_silver,
            R.drawable.ic_medal_10_silver,
            R.drawable.ic_medal_11_silver,
            R.drawable.ic_medal_12_silver,
            R.drawable.ic_medal_13_silver,
            R.drawable.ic_medal_14_silver};

    /**
     * Same ordering as goldMedalIds.
     */
    private final static int[] bronzeMedalIds = new int[]{R.drawable.ic_medal_01_bronze,
            R.drawable.ic_medal_07_bronze,
            R.drawable.ic_medal_01_bronze,
            R.drawable.ic_medal_05_bronze,
            R.drawable.ic_medal_02_bronze,
            R.drawable.ic_medal_03_bronze,
            R.drawable.ic_medal_04_bronze,
            R.drawable.ic_medal_06_bronze,
            R.drawable.ic_medal_08_bronze,
            R.drawable.ic_medal_09_bronze,
            R.drawable.ic_medal_10_bronze,
            R.drawable.ic_medal_11_bronze,
            R.drawable.ic_medal_12_bronze,
            R.drawable.ic_medal_13_bronze,
            R.drawable.ic_medal_14_bronze,
            R.drawable.ic_medal_01_bronze,
            R.drawable.ic_medal_02_bronze,
            R.drawable.ic_medal_03_bronze,
            R.drawable.ic_medal_04_bronze,
            R.drawable.ic_medal_05_bronze,
            R.drawable.ic_medal_06_bronze,
            R.drawable.ic_medal_07_bronze,
            R.drawable.ic_medal_08_bronze,
            R.drawable.ic_medal_09_bronze,
            R.drawable.ic_medal_10_bronze,
            R.drawable.ic_medal_11_bronze,
            R.drawable.ic_medal_12_bronze,
            R.drawable.ic_medal_13_bronze,
            R.drawable.ic_medal_14_bronze};

    private EventId eventId;
    /**
     * Always in UTC. It stays null for NONE, and also when the first updateServerTime call reports
     * no newer time.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;
    private int durationInDays;
    private EventRequisiteType requisiteType;
    /**
     * Null until computeSchedule gets past both early returns, which never happens for NONE.
     */
    private EventStatusType status;
    private int medalUnit;
    private String dateRangeText;
    /**
     * Starts at 0, so the first updateServerTime call counts any positive adjusted sync time as
     * newer.
     */
    private long serverTimeMillis;
    /**
     * Holds a UTC view of serverTimeMillis; its year sets the year of every computed date.
     */
    private Calendar serverCalendar;

    /**
     * Throws when SoodexApp.getLastSyncTime() is 0, so callers must sync first or handle the
     * exception. getActiveEvent turns that exception into a null return.
     */
    public EventMgr(EventId newEventId) throws Exception {
        eventId = EventId.NONE;

        //  Must be synchronized with server to use EM
        if (SoodexApp.getLastSyncTime() == 0)
            throw new Exception("Not synchronized with server");

        eventId = newEventId;
        // These lookups use the ordinal, so they also run for NONE and read the zero entries.
        medalUnit = medalUnits[eventId.ordinal()];
        requisiteType = requisiteTypes[eventId.ordinal()];
        durationInDays = durationDays[eventId.ordinal()];

        // Runs after the table values are set because it needs durationInDays to compute the end
        // date.
        computeSchedule();
    }

    /**
     * Recomputes start, end, status and date text from the newest server time. All dates use the
     * server's current UTC year, so an event whose end has passed this year reports FINISHED
     * rather than moving to next year.
     */
    private void computeSchedule() {
        // When the server time has not advanced, the previous schedule is kept. On a fresh
        // instance this leaves startCalendar, endCalendar and status null.
        if (!updateServerTime()) return;

        // NONE has no dates, so for it only the server time is updated.
        if (eventId == EventId.NONE) return;

        startCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        //  Compute Start Event Date
        switch (eventId) {
            // These two events take a year-specific day and month from helpers instead of the
            // table rows. The helpers return {day, month}, which is why index 1 is read for the
            // month and index 0 for the day.
            case LUNAR_NEW_YEAR:
                int[] lunarParts = getLunarNewYearDate(serverCalendar.get(Calendar.YEAR));
                startCalendar.set(serverCalendar.get(Calendar.YEAR), lunarParts[1], lunarParts[0]);
                break;
            case LOVE:
                int[] loveParts = getLoveDate(serverCalendar.get(Calendar.YEAR));
                startCalendar.set(serverCalendar.get(Calendar.YEAR), loveParts[1], loveParts[0]);
                break;
            default:
                switch (triggerTypes[eventId.ordinal()]) {
                    case DAY:
                        // Example: SPORTS (ordinal 7) has month 3 and day 1, which gives April 1
                        // of the server year.
                        startCalendar.set(
                                serverCalendar.get(Calendar.YEAR),
                                triggerMonths[eventId.ordinal()],
                                triggerDays[eventId.ordinal()]);
                        break;
                    case DAY_WEEK:
                        // Example: CIRCUS (ordinal 5) asks for weekday 6 (Friday), occurrence 1,
                        // month 2, which gives the first Friday of March.
                        startCalendar = computeWeekdayDate(
                                triggerDaysOfWeek[eventId.ordinal()],
                                triggerWeekOccurrences[eventId.ordinal()],
                                serverCalendar.get(Calendar.YEAR),
                                triggerMonths[eventId.ordinal()]);
                        break;
                }
        }
        // Calendar.set(year, month, day) keeps the time of day from getInstance, so here the start
        // is pinned to 10:00:00.000 UTC. The DAY_WEEK result starts at midnight and is moved the
        // same way.
        startCalendar.set(Calendar.HOUR_OF_DAY, 10);
        startCalendar.set(Calendar.MINUTE, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MILLISECOND, 0);

        //  Compute End Event Date using durationInDays
        endCalendar = (Calendar) startCalendar.clone();
        // The end falls durationInDays calendar days after the start, at 23:59:59 UTC. Its
        // milliseconds stay 0, carried over from the start.
        endCalendar.add(Calendar.DAY_OF_MONTH, durationInDays);
        endCalendar.set(Calendar.HOUR_OF_DAY, 23);
        endCalendar.set(Calendar.MINUTE, 59);
        endCalendar.set(Calendar.SECOND, 59);

        Calendar prestartCalendar = (Calendar) startCalendar.clone();
        // The three-day window begins at 10:00 UTC three days before the start.
        prestartCalendar.add(Calendar.DATE, -3);

        //  Compute Event Status
        if (serverCalendar.after(endCalendar)) {
            status = EventStatusType.FINISHED;
        } else if (serverCalendar.after(prestartCalendar) && serverCalendar.before(startCalendar)) {
            status = EventStatusType.UPCOMING;
        } else if (serverCalendar.after(startCalendar) && serverCalendar.before(endCalendar)) {
            status = EventStatusType.ACTIVE;
        } else {
            status = EventStatusType.FORTHCOMING;
        }

        // Runs only after both calendars exist, because it formats both.
        formatDateRange();

        SoodexApp.logDebug("Event", "Event: " + String.format("%15s", eventId.toString()) +
                " Duration:" + String.format(Locale.ROOT, "%02d", durationInDays) +
                " PreStart: " + prestartCalendar.getTime() + " Dates: " + dateRangeText + " status: " + status);
    }

    private void formatDateRange() {
        String startDateStr;
        String endDateStr;

        try {
            // Short date style of the default locale.
            DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

            // Formatting in the calendars' UTC zone keeps the shown days equal to the computed
            // ones. In a device zone east of UTC, a 23:59:59 UTC end would show as the following
            // day.
            shortDateFormat.setTimeZone(startCalendar.getTimeZone());
            startDateStr = shortDateFormat.format(startCalendar.getTime());
            endDateStr = shortDateFormat.format(endCalendar.getTime());

            dateRangeText = startDateStr + " - " + endDateStr;
        } catch (Exception e) {
            // On any failure the text becomes empty rather than null, so getDateRangeText still
            // returns a usable string.
            dateRangeText = "";
            SoodexApp.logException(e);
        }
    }

    /**
     * Returns true only when SoodexApp.getAdjustedSyncTime() is strictly greater than the stored
     * value, and only then rebuilds serverCalendar.
     */
    private boolean updateServerTime() {
        //  Update with the most recent server time it has received
        long newServerTimeMillis = SoodexApp.getAdjustedSyncTime();
        boolean isNewer = serverTimeMillis < newServerTimeMillis;
        // The value is stored even when it is not newer, so a smaller value replaces the old one
        // and the next call compares against it.
        serverTimeMillis = newServerTimeMillis;
        if (isNewer) {
            serverCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            serverCalendar.setTimeInMillis(serverTimeMillis);
            return true;
        }
        return false;
    }

    /**
     * Removes the single saved-state key, after which loadSavedState returns the defaults for
     * every event.
     */
    public static void resetSavedState() {
        SoodexApp.getSpMgr().remove("css.m_EM_001");
    }

    /**
     * Example: CIRCUS gives ev_05.png. LUNAR_NEW_YEAR also appends the two-digit index from
     * SoodexTools.cycleIndex(year, 12) between ev_03_ and .png.
     */
    public static String buildImageName(EventId eventId, int year) {
        return (eventId == EventId.LUNAR_NEW_YEAR) ?
                "ev_" + String.format(Locale.ROOT, "%02d", eventId.ordinal()) +
                        "_" + String.format(Locale.ROOT, "%02d", SoodexTools.cycleIndex(year, 12)) + ".png" :
                "ev_" + String.format(Locale.ROOT, "%02d", eventId.ordinal()) + ".png";
    }

    //  Returns {day of month, month (0-11)}
    private int[] getLoveDate(int year) {
        // The index from SoodexTools.cycleIndex(year, 12) picks a February day, since month 1 is
        // February in Calendar's zero-based months. Any index without a case, such as 11, falls
        // through to February 1.
        switch (SoodexTools.cycleIndex(year, 12)) {
            case 0:
                return new int[]{14, 1};
            case 1:
                return new int[]{8, 1};
            case 2:
                return new int[]{20, 1};
            case 3:
                return new int[]{14, 1};
            case 4:
                return new int[]{5, 1};
            case 5:
                return new int[]{16, 1};
            case 6:
                return new int[]{14, 1};
            case 7:
                return new int[]{3, 1};
            case 8:
                return new int[]{4, 1};
            case 9:
                return new int[]{14, 1};
            case 10:
                return new int[]{14, 1};
        }
        return new int[]{1, 1};     //  Feb 1
    }

    //  Returns {day of month, month (0-11)}
    private int[] getLunarNewYearDate(int year) {
        // Uses the same scheme as getLoveDate but gives January or February results. Any index
        // without a case gives February 6.
        switch (SoodexTools.cycleIndex(year, 12)) {
            case 0:
                return new int[]{26, 0};    //  Jan
            case 1:
                return new int[]{13, 1};    //  Feb
            case 2:
                return new int[]{3, 1};     //  Feb
            case 3:
                return new int[]{23, 0};    //  Jan
            case 4:
                return new int[]{11, 1};    //  Feb
            case 5:
                return new int[]{31, 0};    //  Jan
            case 6:
                return new int[]{19, 1};    //  Feb
            case 7:
                return new int[]{8, 1};     //  Feb
            case 8:
                return new int[]{10, 1};    //  Feb
            case 9:
                return new int[]{29, 0};    //  Jan
            case 10:
                return new int[]{17, 1};    //  Feb
        }
        return new int[]{6, 1};     //  Feb 06
    }

    /**
     * Returns 0 for EventMedalType.NONE instead of a drawable id.
     */
    public static int lookupMedalResId(EventId eventId, EventMedalType medalType) {
        switch (medalType) {
            case GOLD:
                return goldMedalIds[eventId.ordinal()];
            case SILVER:
                return silverMedalIds[eventId.ordinal()];
            case BRONZE:
                return bronzeMedalIds[eventId.ordinal()];
        }
        return 0;
    }

    /**
     * Example: MASTER has unit 16, so 30 points gives BRONZE (at least 16, below 32), 32 gives
     * SILVER and 48 gives GOLD. For NONE the unit is 0, so any non-negative total reaches GOLD.
     */
    public static EventMedalType getMedalType(EventId eventId, int pts) {
        int medalUnit = lookupMedalUnit(eventId);
        EventMedalType medalEarned = EventMedalType.NONE;
        if (pts >= medalUnit * 3)
            medalEarned = EventMedalType.GOLD;
        else if (pts >= medalUnit * 2)
            medalEarned = EventMedalType.SILVER;
        else if (pts >= medalUnit)
            medalEarned = EventMedalType.BRONZE;

        return medalEarned;
    }

    /**
     * Takes a raw index rather than an EventId; the index must be between 0 and 28.
     */
    public static int lookupTitleResIdAt(int index) {
        return titleResIds[index];
    }

    public static int lookupTitleResId(EventId eventId) {
        return titleResIds[eventId.ordinal()];
    }

    /**
     * Scans events from ordinal 1 in declaration order, which follows the trigger months, and
     * returns the first one not FINISHED. It returns an instance for NONE when every event this
     * year is finished, and null when any construction throws, for example before the first sync.
     */
    public static EventMgr getActiveEvent() {
        try {
            //  Loop through all the defined Events
            for (int i = 1; i < EventId.values().length; i++) {
                //  If that Event is past, skip it
                EventMgr eventMgr = new EventMgr(EventId.values()[i]);
                if (eventMgr.status == EventStatusType.FINISHED) continue;

                //  Special case where Lunar New Year is still forthcoming
                //  .. and the Love Event starts first
                if (eventMgr.eventId == EventId.LUNAR_NEW_YEAR && eventMgr.status == EventStatusType.FORTHCOMING) {
                    // LOVE is built separately because the loop reaches LUNAR_NEW_YEAR (ordinal 3)
                    // before LOVE (ordinal 4). getMillisUntilStart returns 0 once an event has
                    // started, so a LOVE that is running but not finished wins over a forthcoming
                    // LUNAR_NEW_YEAR. Likewise, if LOVE started on the 4th and the lunar event on
                    // the 10th, LOVE is returned.
                    EventMgr loveEventMgr = new EventMgr(EventId.LOVE);
                    if (loveEventMgr.status != EventStatusType.FINISHED && loveEventMgr.getMillisUntilStart() < eventMgr.getMillisUntilStart())
                        return loveEventMgr;
                }

                //  If that Event is present or future, return it
                return eventMgr;
            }

            //  All defined Events are now in the past
            return new EventMgr(EventId.NONE);
        } catch (Exception e) {
            return null;
        }
    }

    public static int lookupMedalUnit(EventId eventId) {
        return medalUnits[eventId.ordinal()];
    }

    public int getYear() {
        // Returns 0 until a server calendar exists; buildImageName then receives year 0.
        return (serverCalendar != null) ? serverCalendar.get(Calendar.YEAR) : 0;
    }

    /**
     * Example: CIRCUS with level 2, difficulty 1 and wheel 0 stores 5|2|1|0. The field positions
     * follow UnlockedLevelDifficulty ordinals, which loadSavedState relies on. Only one event's
     * state is kept, so saving overwrites any other event's state.
     */
    public void saveState(int sudokuLevelIndex, int sudokuDifficultyIndex, int wheelIndex) {
        SoodexApp.getSpMgr().putString("css.m_EM_001", getEventId().ordinal() + "|" +
                sudokuLevelIndex + "|" + sudokuDifficultyIndex + "|" + wheelIndex);
    }

    /**
     * Recomputes only when the server time has advanced since the last computation; otherwise the
     * old status and dates are kept.
     */
    public void refresh() {
        computeSchedule();
    }

    /**
     * Android applies setTheme only to views inflated afterwards, so call this before the content
     * view is set. Events without a case (NONE, MASTER, DRAGON, JULY_4TH, SPACE, METEOR) get the
     * purple theme.
     */
    public void applyTheme(Context context) {
        switch (eventId) {
            case AUTUMN:
            case JURASSIC:
            case MUSIC:
                context.setTheme(R.style.Theme_Event_Orange);
                break;
            case SUMMER:
            case WONDERS:
                context.setTheme(R.style.Theme_Event_Turquoise);
                break;
            case MEDIEVAL:
            case FAIRY_TALES:
            case EARTH:
                context.setTheme(R.style.Theme_Event_Peach);
                break;
            case FUTURE:
            case ZODIAC:
            case OCEAN:
            case BIRTHDAY:
                context.setTheme(R.style.Theme_Event_Blue);
                break;
            case WINTER:
                context.setTheme(R.style.Theme_Event_White);
                break;
            case LUNAR_NEW_YEAR:
            case CIRCUS:
                context.setTheme(R.style.Theme_Event_Red);
                break;
            case LOVE:
            case SPRING:
                context.setTheme(R.style.Theme_Event_Pink);
                break;
            case SPORTS:
            case FOOD:
                context.setTheme(R.style.Theme_Event_Yellow);
                break;
            case PREHISTORY:
            case PETS:
                context.setTheme(R.style.Theme_Event_Brown);
                break;
            case HALLOWEEN:
            case NEW_YEAR:
                context.setTheme(R.style.Theme_Event_Dark);
                break;
            default:
                context.setTheme(R.style.Theme_Event_Purple);
                break;
        }
    }

    public int getCoinReward() {
        // The reward depends only on CoinMgr.isUnlimited(), not on which event this is.
        return (CoinMgr.isUnlimited()) ? 750 : 10;
    }

    public String getDateRangeText() {
        return dateRangeText;
    }

    public int getLayoutResId() {
        // Returns 0 for NONE, which is not a layout that can be inflated.
        return layoutResIds[eventId.ordinal()];
    }

    public EventId getEventId() {
        return eventId;
    }

    public String getImageFileName() {
        return buildImageName(getEventId(), getYear());
    }

    public int getMedalResId(EventMedalType medalType) {
        return lookupMedalResId(eventId, medalType);
    }

    public EventMedalType getMedalTypeForPoints(int pts) {
        return getMedalType(eventId, pts);
    }

    public int getTitleResId() {
        return lookupTitleResId(eventId);
    }

    /**
     * weekDay uses Calendar's numbering of 1 (Sunday) to 7 (Saturday), and weekdayOccurrence
     * counts from 1. The result is midnight UTC. An occurrence that passes the end of the month
     * rolls into the next month because Calendar.add carries over.
     */
    public Calendar computeWeekdayDate(int weekDay, int weekdayOccurrence, int year, int month) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(year, month, 1);    //  (year, month (0-11), 1st day of month)
        // Zeroing the time fields keeps the clock time from getInstance out of the result.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);  //   1 - Sunday, 7 - Saturday

        //  Determine how many days to move forward to reach the first target day of the month,
        //  .. then add the remaining weeks
        int nDaysOffset = (dayOfWeek <= weekDay) ? weekDay - dayOfWeek : weekDay + (7 - dayOfWeek);
        nDaysOffset += (weekdayOccurrence - 1) * 7;
        cal.add(Calendar.DAY_OF_MONTH, nDaysOffset);
        return cal;
    }

    public EventRequisiteType getRequisiteType() {
        return requisiteType;
    }

    public EventStatusType getStatus() {
        return status;
    }

    /**
     * Estimates the current time as serverTimeMillis plus SoodexApp.getTimeSinceSync(), and clamps
     * the result to 0 once the end has passed. For NONE endCalendar is null, so the catch block
     * logs the exception and returns 0.
     */
    public long getMillisUntilEnd() {
        long millisLeft;
        long deviceTimeMillis;
        long endTimeMillis;

        try {
            deviceTimeMillis = serverTimeMillis + SoodexApp.getTimeSinceSync();
            endTimeMillis = endCalendar.getTimeInMillis();
        } catch (Exception e) {
            SoodexApp.logException(e);
            return 0;
        }

        millisLeft = endTimeMillis - deviceTimeMillis;
        return (millisLeft > 0) ? millisLeft : 0;
    }

    /**
     * Uses the same time estimate as getMillisUntilEnd. Returns 0 once the start has passed, on an
     * exception, or for NONE, whose startCalendar is null; getActiveEvent compares these values.
     */
    public long getMillisUntilStart() {
        long millisLeft;

        try {
            long deviceTimeMillis = serverTimeMillis + SoodexApp.getTimeSinceSync();
            millisLeft = startCalendar.getTimeInMillis() - deviceTimeMillis;

            if (millisLeft > 0) {
                SoodexApp.logDebug("SYNC", "SecondsLeft: " + millisLeft / 1000);
                return millisLeft;
            }
        } catch (Exception e) {
            SoodexApp.logException(e);
        }

        return 0;
    }

    public int getMedalUnit() {
        return medalUnit;
    }

    //  Gets an Int Array with event, level, difficulty and wheel index, if saved for this event
    public int[] loadSavedState() {
        // The defaults are NONE with -1 for level, difficulty and wheel. They are returned
        // whenever the stored entry belongs to another event.
        int[] savedValues = new int[4];
        savedValues[UnlockedLevelDifficulty.EVENT.ordinal()] = EventId.NONE.ordinal();
        savedValues[UnlockedLevelDifficulty.LEVEL.ordinal()] = -1;
        savedValues[UnlockedLevelDifficulty.DIFFICULTY.ordinal()] = -1;
        savedValues[UnlockedLevelDifficulty.WHEEL_INDEX.ordinal()] = -1;
        // The fallback string matches the defaults above when nothing is stored under the key.
        int[] eventState = SoodexTools.splitToInts(SoodexApp.getSpMgr().getString("css.m_EM_001",
                EventId.NONE.ordinal() + "|-1|-1|-1"), '|');
        // Only the event position is checked; when it matches, the parsed array is returned as is.
        if (eventState[UnlockedLevelDifficulty.EVENT.ordinal()] == getEventId().ordinal()) {
            savedValues = eventState;
        }
        return savedValues;
    }
}
