/*
 * Holds the player's progress in the running event (levels done, stars, score, ticket, completion)
 * together with the rank and leaderboard sent by the server, and persists it in preferences in two
 * ways. saveState writes a pipe-joined state string that the fromPrefs constructor reads back.
 * Once the event is completed, saveState also puts a copy into a Gson-serialized map keyed cycle *
 * 100 + event ordinal, which getCurrent and removeEvent read. addProgress records a finished
 * level, while applyCloudEvent and refreshFromDatabase merge outside data by keeping the larger
 * value. A separate preference flag marks progress that awaits sync.
 */
package com.valtetor.sudoku.utils;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtetor.library.SoodexTools;
import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.EventMgr;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class UserEventData {

    private EventMgr.EventId eventId = EventMgr.EventId.NONE;
    private int cycle = 0;
    private int levelsCompleted = 0;
    private int stars = 0;
    private int score = 0;
    private boolean hasTicket = false;
    private boolean completed = false;

    private boolean dirty = false;      // true after server data has been applied; not part of the stored state string
    /**
     * Rank, player count and leaderboard come only from applyCloudEvent and are not in the state
     * string. leaderboardTime records when the last non-null leaderboard arrived.
     */
    private int position = 0;
    private int totalPlayers = 1;
    private long leaderboardTime = 0;
    private WSClass.LeaderboardPlayer[] leaderboard;

    /**
     * A null or empty map deletes the preference rather than storing empty JSON.
     */
    private static void saveEventMap(HashMap<Integer, UserEventData> eventMap) {
        if (eventMap != null && !eventMap.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<Integer, UserEventData>>() {}.getType();
            String json = gson.toJson(eventMap, type);
            SoodexApp.getSpMgr().putString("css.u_UED_020", json);
        } else {
            SoodexApp.getSpMgr().remove("css.u_UED_020");
        }
    }

    /**
     * Recounts the finished levels of this event from the local table and merges them in,
     * returning whether anything changed. It does nothing unless the event is not NONE and equals
     * the manager's current event.
     */
    private boolean refreshFromDatabase() {
        boolean changed = false;
        if (eventId != EventMgr.EventId.NONE && SoodexApp.getEventMgr() != null && eventId == SoodexApp.getEventMgr().getEventId()) {
            int year = SoodexApp.getEventMgr().getYear();
            int medalsPerEvent = SoodexApp.getEventMgr().getMedalUnit();
            DBManager dbh = DBManager.getInstance();
            Cursor cursor;
            String appHash = SoodexApp.getAppHash();
            int tmpCompleted = 0;
            int tmpStars = 0;
            int tmpScore = 0;
            String sqlQuery = null;

            try {
                // Row ids are the year, a two-digit ordinal and a two-digit level number. For
                // example, ordinal 3 with a medal unit of 25 selects ids <year>0301 to <year>0325.
                sqlQuery = "SELECT _id,fld14,fld15,fld5 FROM tbl4 WHERE _id >= " + year +
                        String.format(Locale.ROOT, "%02d", eventId.ordinal()) + "01" +
                        " AND _id <= " + year + String.format(Locale.ROOT, "%02d", eventId.ordinal()) +
                        String.format(Locale.ROOT, "%02d", medalsPerEvent) +
                        " ORDER BY _id ASC";
                cursor = dbh.rawQuery(sqlQuery);

                if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast()) {
                    // A fresh cursor sits before the first row, so it is advanced once before
                    // reading.
                    cursor.moveToNext();
                    while (!cursor.isAfterLast()) {
                        // Columns are decrypted with the app hash. A star or score value that
                        // fails to decrypt or parse adds nothing. A failure on the status column
                        // ends the scan and is reported with the query, and the partial tallies
                        // are kept.
                        int status = Integer.parseInt(SoodexCrypt.decrypt(appHash, cursor.getString(cursor.getColumnIndexOrThrow("fld5"))));

                        // status 2: level completed
                        if (status == 2) {
                            tmpCompleted++;
                            try {
                                tmpStars += Integer.parseInt(SoodexCrypt.decrypt(appHash, cursor.getString(cursor.getColumnIndexOrThrow("fld14"))));
                            } catch (Exception e) {}
                            try {
                                tmpScore += Integer.parseInt(SoodexCrypt.decrypt(appHash, cursor.getString(cursor.getColumnIndexOrThrow("fld15"))));
                            } catch (Exception e) {}
                        }

                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                SoodexApp.reportException(e, sqlQuery);
            }

            // Values only rise, so a lower local count never overwrites a higher one from the
            // server or from earlier play.
            if (tmpCompleted > levelsCompleted) {
                levelsCompleted = tmpCompleted;
                changed = true;
            }
            if (tmpScore > score) {
                score = tmpScore;
                changed = true;
            }
            if (tmpStars > stars) {
                stars = tmpStars;
                changed = true;
            }

            // Any finished level grants the ticket, and reaching the medal unit marks the event
            // completed.
            if (!hasTicket && levelsCompleted > 0) {
                setHasTicket(true);
                changed = true;
            }

            if (!completed && levelsCompleted >= medalsPerEvent) {
                setCompleted(true);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the stored entry with the largest key, or null when the map is empty.
     */
    public static UserEventData getCurrent() {
        HashMap<Integer, UserEventData> lastMap = loadLocalMap();
        if (!lastMap.isEmpty()) {
            // Keys are cycle * 100 + ordinal, so the highest key is the latest stored event.
            return lastMap.get(Collections.max(lastMap.keySet()));
        } else {
            return null;
        }
    }

    /**
     * Returns an empty map when nothing is stored or when parsing fails; a parse failure is
     * reported along with the raw text.
     */
    private static HashMap<Integer, UserEventData> loadLocalMap() {
        String json = SoodexApp.getSpMgr().getString("css.u_UED_020", null);
        HashMap<Integer, UserEventData> eventMap = new HashMap<>();
        if (json != null) {
            Gson gson = new Gson();
            try {
                Type type = new TypeToken<HashMap<Integer, UserEventData>>() {}.getType();
                eventMap = gson.fromJson(json, type);
            } catch (Exception e) {
                SoodexApp.reportException(e, "localUserEventData: " + json);
            }
        }
        return eventMap;
    }

    /**
     * eventIdYear is the map key, cycle * 100 + ordinal. Removing the last entry deletes the
     * preference through saveEventMap.
     */
    public static void removeEvent(int eventIdYear) {
        HashMap<Integer, UserEventData> eventMap = loadLocalMap();
        if (!eventMap.isEmpty()) {
            eventMap.remove(eventIdYear);
            saveEventMap(eventMap);
        }
    }

    private void storeInMap() {
        HashMap<Integer, UserEventData> eventMap = loadLocalMap();
        // The stored copy has dirty cleared, so the map never carries that flag while this object
        // keeps its own.
        UserEventData clone = this.clone();
        clone.dirty = false;
        eventMap.put(getCycle() * 100 + getEventId().ordinal(), clone);
        saveEventMap(eventMap);
        UserEventHistory.saveEventResult(getEventId(), getCycle(), getStars());
    }

    public static void setSyncFlag(boolean f) {
        if (f) {
            SoodexApp.getSpMgr().putBoolean("css.u_UED_010", true);
        } else {
            // Removing the key reads back as false in isSyncFlagSet, the same as an explicit
            // false.
            SoodexApp.getSpMgr().remove("css.u_UED_010");
        }
    }

    public void setLevelsCompleted(int levelsCompleted) {
        this.levelsCompleted = levelsCompleted;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public UserEventData setHasTicket(boolean hasTicket) {
        this.hasTicket = hasTicket;
        return this;
    }

    public void setTotalPlayers(int totalPlayers) {
        this.totalPlayers = totalPlayers;
    }

    /**
     * With fromPrefs false every field keeps its default, which clone relies on. With true, the
     * event manager must exist; the state string is read only while an event is running and is
     * cleared otherwise. A missing string falls back to a default built from EventId.NONE.
     */
    public UserEventData(boolean fromPrefs) {
        if (fromPrefs) {
            if (SoodexApp.getEventMgr().getEventId() != EventMgr.EventId.NONE) {
                String tempStr;
                String[] splitString;
                try {
                    tempStr = SoodexApp.getSpMgr().getString("css.u_UED_001", EventMgr.EventId.NONE + "|0|0|0|false|false|1");
                    splitString = SoodexTools.splitString(tempStr, '|');

                    eventId = EventMgr.EventId.valueOf(splitString[0]);
                } catch (Exception e) {
                    // An unknown event name or an unreadable string clears the stored state and
                    // leaves the defaults in place.
                    clearLocal();
                    return;
                }

                // cycle is not kept in the string; it always comes from the manager's year.
                cycle = SoodexApp.getEventMgr().getYear();
                if (eventId == SoodexApp.getEventMgr().getEventId()) {
                    levelsCompleted = Integer.parseInt(splitString[1]);
                    stars = Integer.parseInt(splitString[2]);
                    score = Integer.parseInt(splitString[3]);
                    hasTicket = Boolean.parseBoolean(splitString[4]);
                    completed = Boolean.parseBoolean(splitString[5]);
                } else {
                    // A state saved for another event, including the NONE default, is replaced by
                    // a zeroed state for the running event and saved at once.
                    switchEvent(SoodexApp.getEventMgr().getEventId());
                    saveState();
                }
            } else {
                clearLocal();
            }
        }
    }

    public void applyCloudEvent(WSClass.Body_syncEvent globalEvent) {
        // The reply is merged only when its event ordinal matches. Counts take the larger value,
        // and ticket and completion are only ever switched on. Local rows are merged next, and
        // then everything is saved.
        if (eventId.ordinal() == globalEvent.eventId) {
            if (this.getLevelsCompleted() < globalEvent.levelsCompleted) {
                setLevelsCompleted(globalEvent.levelsCompleted);
            }
            if (this.getStars() < globalEvent.stars) {
                setStars(globalEvent.stars);
            }
            if (this.getScore() < globalEvent.score) {
                setScore(globalEvent.score);
            }
            if (globalEvent.hasTicket == 1) {
                setHasTicket(true);
            }
            if (globalEvent.isCompleted == 1) {
                setCompleted(true);
            }
            refreshFromDatabase();
            saveState();
            // Set after saveState because saveState clears it; it marks data freshly taken from
            // the server.
            dirty = true;

            // These values are applied after saving, so a map copy made inside saveState above
            // holds the earlier rank, count and leaderboard.
            this.setPosition(globalEvent.position);
            this.setTotalPlayers(globalEvent.totalPlayers);
            this.setLeaderboard(globalEvent.leaderboardPlayers);
            if (globalEvent.eventHistory != null) {
                UserEventHistory.importHistory(globalEvent.eventHistory);
            }
            setSyncFlag(false);
        } else {
            // On a mismatch nothing changes, and the sync flag keeps its value.
            SoodexApp.logException(new Exception("localEventId: " + eventId.ordinal() + " cloudEventId:" + globalEvent.eventId));
        }
    }

    /**
     * Adds one finished level but does not persist it, so saveState must follow. Reaching the
     * medal unit completes the event and sets the sync flag; without an event manager, completion
     * is not checked.
     */
    public UserEventData addProgress(int playerScore, int playerStars) {
        this.score += playerScore;
        this.stars += playerStars;
        this.levelsCompleted++;

        if (SoodexApp.getEventMgr() != null && (this.levelsCompleted >= SoodexApp.getEventMgr().getMedalUnit())) {
            setCompleted(true);
            setSyncFlag(true);
        }
        return this;
    }

    public void clearLocal() {
        SoodexApp.getSpMgr().remove("css.u_UED_001");
    }

    @Override
    public UserEventData clone() {
        // Built with fromPrefs false so that no preferences are read. The leaderboard array is
        // shared, not copied.
        UserEventData u = new UserEventData(false);
        u.eventId = eventId;
        u.levelsCompleted = levelsCompleted;
        u.cycle = cycle;
        u.stars = stars;
        u.score = score;
        u.hasTicket = hasTicket;
        u.completed = completed;
        u.dirty = dirty;
        u.position = position;
        u.totalPlayers = totalPlayers;
        u.leaderboardTime = leaderboardTime;
        u.leaderboard = leaderboard;
        return u;
    }

    public EventMgr.EventId getEventId() {
        return eventId;
    }

    public WSClass.LeaderboardPlayer[] getLeaderboard() {
        return leaderboard;
    }

    public long getLeaderboardTime() {
        return leaderboardTime;
    }

    public int getLevelsCompleted() {
        return levelsCompleted;
    }

    public int getMedalResId() {
        return EventMgr.lookupMedalResId(eventId, EventMgr.getMedalType(eventId, stars));
    }

    public int getPosition() {
        return position;
    }

    public int getScore() {
        return score;
    }

    public int getStars() {
        return stars;
    }

    public int getTotalPlayers() {
        return totalPlayers;
    }

    public int getCycle() {
        return cycle;
    }

    public boolean hasTicket() {
        return hasTicket;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isSyncFlagSet() {
        return SoodexApp.getSpMgr().getBoolean("css.u_UED_010", false);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Resets counts and flags for the new event; cycle, rank, player count and leaderboard are
     * left unchanged.
     */
    public void switchEvent(EventMgr.EventId newEventId) {
        eventId = newEventId;
        levelsCompleted = 0;
        stars = 0;
        score = 0;
        setHasTicket(false);
        setCompleted(false);
        dirty = false;
    }

    public void saveState() {
        // The order must match the indices the fromPrefs constructor parses: event, levels, stars,
        // score, ticket, completed.
        String[] values = {
                String.valueOf(eventId),
                String.valueOf(levelsCompleted),
                String.valueOf(stars),
                String.valueOf(score),
                String.valueOf(hasTicket),
                String.valueOf(completed)};

        dirty = false;
        SoodexApp.getSpMgr().putString("css.u_UED_001", SoodexTools.joinStrings(values, '|'));

        // Each save of a completed event overwrites its map entry under the same key.
        if (completed) {
            storeInMap();
        }
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setLeaderboard(WSClass.LeaderboardPlayer[] leaderboard) {
        // A null argument is ignored, keeping the previous list and time. Otherwise the array is
        // copied and its arrival time stamped.
        if (leaderboard != null) {
            this.leaderboard = leaderboard.clone();
            leaderboardTime = System.currentTimeMillis();
        }
    }
}
