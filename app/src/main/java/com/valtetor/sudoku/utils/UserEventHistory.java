/*
 * Keeps one star count per event and cycle year in a JSON map in the app's preference store,
 * packing year and event into one integer key. Each static method loads the map, reads or changes
 * it and, if it changed it, saves it back, so it always sees the stored state. An instance loads
 * once in its constructor and answers getMedals from that copy, which later saves do not update.
 * importHistory keeps the higher stars, while saveEventResult overwrites.
 */
package com.valtetor.sudoku.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.EventMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The results of the player's finished events: the stars of each event and year, kept as a JSON
 * map under css.u_UEH_001, keyed by year * 100 + event ordinal (as UserEventData's map). The web
 * service sends the history in the same form.
 */
public class UserEventHistory {

    private static final String KEY = "css.u_UEH_001";

    /**
     * Orders by year alone, so getMedals lists one event oldest first. One event cannot hold two
     * entries of the same year, since both share one key.
     */
    public static class UserEventHistoryData implements Comparable<UserEventHistoryData> {
        private final int year;
        private final int result;

        UserEventHistoryData(int year, int result) {
            this.year = year;
            this.result = result;
        }

        public int getYear() {
            return year;
        }

        /**
         * The stars won, which EventMgr.getMedalType turns into the medal.
         */
        public int getResult() {
            return result;
        }

        @Override
        public int compareTo(UserEventHistoryData other) {
            return Integer.compare(year, other.year);
        }
    }

    private final HashMap<Integer, Integer> results;

    public UserEventHistory() {
        results = load();
    }

    /**
     * The event's results, oldest year first; empty when the event was never finished.
     */
    public ArrayList<UserEventHistoryData> getMedals(EventMgr.EventId eventId) {
        ArrayList<UserEventHistoryData> medals = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : results.entrySet()) {
            // The last two decimal digits of the key are the event ordinal and the rest is the
            // year. Example: year 25 with ordinal 3 gives key 2503, and 2503 / 100 = 25. This
            // packing needs fewer than 100 events.
            if (entry.getKey() % 100 == eventId.ordinal()) {
                medals.add(new UserEventHistoryData(entry.getKey() / 100, entry.getValue()));
            }
        }
        Collections.sort(medals);
        return medals;
    }

    public static void saveEventResult(EventMgr.EventId eventId, int cycleYear, int stars) {
        HashMap<Integer, Integer> history = load();
        // Replaces any earlier result for that event and year, even a higher one.
        history.put(cycleYear * 100 + eventId.ordinal(), stars);
        save(history);
    }

    /**
     * Adds the web service's history to the saved one; where both hold an event and year, the
     * higher result stays.
     */
    public static void importHistory(String eventHistory) {
        HashMap<Integer, Integer> imported = parse(eventHistory);
        HashMap<Integer, Integer> history = load();
        for (Map.Entry<Integer, Integer> entry : imported.entrySet()) {
            Integer saved = history.get(entry.getKey());
            // Only a strictly higher imported value replaces the saved one, so a server value that
            // is lower or equal never lowers a local result.
            if (saved == null || saved < entry.getValue()) {
                history.put(entry.getKey(), entry.getValue());
            }
        }
        save(history);
    }

    /**
     * The number of medals won in all events and years.
     */
    public static int getTrophyCount() {
        // Index 0 counts every medal, because the fall-through below adds each gold and each
        // silver to it too.
        return getEventCounts()[0];
    }

    /**
     * The number of event results with at least a bronze medal [0], a silver one [1] and a gold
     * one [2].
     */
    public static int[] getEventCounts() {
        int[] counts = new int[3];
        for (Map.Entry<Integer, Integer> entry : load().entrySet()) {
            // Every stored key must end in a current event ordinal, since it indexes
            // EventId.values() directly.
            EventMgr.EventId eventId = EventMgr.EventId.values()[entry.getKey() % 100];
            // The cases fall through: gold also counts as silver and bronze, and silver also
            // counts as bronze. Example: one gold, one silver and one bronze give counts [3, 2,
            // 1].
            switch (EventMgr.getMedalType(eventId, entry.getValue())) {
                case GOLD:
                    counts[2]++;
                case SILVER:
                    counts[1]++;
                case BRONZE:
                    counts[0]++;
                    break;
                default:
                    break;
            }
        }
        return counts;
    }

    private static HashMap<Integer, Integer> load() {
        // With no saved history the key reads as null and becomes an empty map.
        return parse(SoodexApp.getSpMgr().getString(KEY, null));
    }

    private static HashMap<Integer, Integer> parse(String json) {
        HashMap<Integer, Integer> map = null;
        if (json != null && !json.isEmpty()) {
            // The anonymous TypeToken subclass carries the generic type, so Gson turns the JSON
            // object's string keys back into Integer keys. Malformed JSON throws out of here.
            map = new Gson().fromJson(json, new TypeToken<HashMap<Integer, Integer>>() { }.getType());
        }
        // Missing or empty input, and JSON that parses to null, all become an empty map, so
        // callers never get null.
        return map == null ? new HashMap<>() : map;
    }

    private static void save(HashMap<Integer, Integer> history) {
        SoodexApp.getSpMgr().putString(KEY, new Gson().toJson(history));
    }
}
