/*
 * Tracks 26 Play Games achievements by index. Parallel static tables give each one's resource id,
 * target, whether it is stepped, and its step divisor. Three instance arrays hold each entry's
 * status, progress and a stored int, and all three are kept in preferences as int-array strings.
 * submitPending and checkCoinAchievements test local game counters against the targets and move
 * entries from PENDING to TO_SEND, and sendToPlayGames then uploads TO_SEND entries.
 * loadFromPlayGames works the other way: it adopts remote unlocks and step counts and pushes any
 * local lead. mergeRemoteData keeps the per-entry maximum between stored and remote stats.
 */
package com.valtetor.sudoku.managers;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.valtetor.library.SoodexTools;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.utils.UserEventHistory;
import com.valtetor.sudoku2.R;

import java.util.Iterator;

public class AchievementMgr {

    /**
     * All four tables are indexed by Achievements ordinal, so their order must match the enum. A
     * new achievement needs an entry in each table, or a lookup past the end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] achievementIds ={
            R.string.achievement_rookie, R.string.achievement_professional, R.string.achievement_veteran, R.string.achievement_expert, R.string.achievement_master, R.string.achievement_a_living_legend,
            R.string.achievement_piggy_bank_full, R.string.achievement_safe_full, R.string.achievement_bank_full, R.string.achievement_gold_fever,
            R.string.achievement_champion, R.string.achievement_super_champion, R.string.achievement_mega_champion, R.string.achievement_ultra_champion,
            R.string.achievement_rising_star, R.string.achievement_shining_star, R.string.achievement_super_star, R.string.achievement_mega_star, R.string.achievement_hyper_star,
            R.string.achievement_first_trophy, R.string.achievement_trophy_set, R.string.achievement_trophy_collector,
            R.string.achievement_first_medal, R.string.achievement_medal_set, R.string.achievement_medal_collector, R.string.achievement_gold_medallist
    };
    /**
     * For COINS_01 the 0 is an upper limit used by checkLimit, so it is met only when the coin
     * balance is exactly 0. For stepped entries the target is also the step total below which
     * sendToPlayGames returns an entry to PENDING.
     */
    private static final int[] thresholds ={ 10, 50, 75, 150, 350, 1000, 0, 15, 30, 7, 100, 200, 200, 400, 50, 100, 250, 500, 1000, 1, 6, 12, 1, 14, 28, 35 };
    private static final boolean[] isIncremental ={ false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, true, false, true, true, true };
    /**
     * Stepped entries divide their raw count by this value; every stepped entry uses 1, so counts
     * pass through unchanged. A divisor of 0 makes scaleProgress yield 0.
     */
    private static final int[] stepDivisors ={ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1 };

    public enum Achievements{
        WINS_01, WINS_02, WINS_03, WINS_04, WINS_05, WINS_06,
        COINS_01, COINS_02, COINS_03, COINS_04,
        FINISHED_01, FINISHED_02, FINISHED_03, FINISHED_04,
        STARS_01, STARS_02, STARS_03, STARS_04, STARS_05,
        TROPHIES_01, TROPHIES_02, TROPHIES_03,
        EVENTS_01, EVENTS_02, EVENTS_03, EVENTS_04
    }

    /**
     * Stored as ordinals: PENDING 0 means not reached, TO_SEND 1 means reached or advanced locally
     * and waiting for upload, and SENT 2 means uploaded. countUnlocked relies on this ordering.
     */
    public enum Status { PENDING, TO_SEND, SENT }

    private  int[] statuses;
    /**
     * Loaded from and saved to the same preference key that loadFromPlayGames uses for its
     * per-achievement unlock dates.
     */
    private  int[] highScores;
    /**
     * Last known step count for each stepped entry; checkProgress and applyProgress only ever
     * raise it.
     */
    private int[] progress;

    public AchievementMgr() {
        statuses =new int[Achievements.values().length];
        highScores =new int[Achievements.values().length];
        progress =new int[Achievements.values().length];

        // An unparsable stored string makes the constructor remove that key, so later loads start
        // without it.
        String str = SoodexApp.getSpMgr().getString("sp_cg006", null);
        if (!SoodexTools.parseIntArray(str, statuses)) {
            SoodexApp.getSpMgr().remove("sp_cg006");
        }
        str = SoodexApp.getSpMgr().getString("css.m_AcM_050", null);
        if (!SoodexTools.parseIntArray(str, highScores)) {
            SoodexApp.getSpMgr().remove("css.m_AcM_050");
        }
        str = SoodexApp.getSpMgr().getString("css.m_AcM_002", null);
        if (!SoodexTools.parseIntArray(str, progress)) {
            SoodexApp.getSpMgr().remove("css.m_AcM_002");
        }
    }

    /**
     * Reads the live counter behind each achievement and tests it, possibly setting TO_SEND or
     * raising progress along the way; returns true only when the target is met. EVENTS_01 to
     * EVENTS_03 read event-count slot 0 and EVENTS_04 reads slot 2. COINS_02 and COINS_03 are
     * never met while coins are unlimited.
     */
    private boolean checkAchievement(Achievements a) {
        switch (a) {
            case WINS_01:
            case WINS_02:
            case WINS_03:
            case WINS_04:
            case WINS_05:
            case WINS_06:
                return checkProgress(a, UserStatsMgr.getWinCount(-1));
            case COINS_01:
                return checkLimit(a, UserMgr.getCoins());
            case COINS_02:
            case COINS_03:
                if (!CoinMgr.isUnlimited()) {
                    return checkProgress(a, UserMgr.getCoins());
                }
                return false;
            case COINS_04:
                return checkProgress(a, SoodexApp.getSpMgr().getInt("sp6", 0));
            case FINISHED_01:
            case FINISHED_02:
            case FINISHED_03:
            case FINISHED_04:
                return checkProgress(a, UserMgr.getCurrentLevel());
            case STARS_01:
            case STARS_02:
            case STARS_03:
            case STARS_04:
            case STARS_05:
                return checkProgress(a, UserMgr.getCountByType(-1));
            case TROPHIES_01:
            case TROPHIES_02:
            case TROPHIES_03:
                return checkProgress(a, UserMgr.getDailyChallengeCount());
            case EVENTS_01:
            case EVENTS_02:
            case EVENTS_03:
                return checkProgress(a, UserEventHistory.getEventCounts()[0]);
            case EVENTS_04:
                return checkProgress(a, UserEventHistory.getEventCounts()[2]);
        }

        return false;
    }

    /**
     * Counts of zero or less never qualify. A stepped entry marks TO_SEND on any rise but returns
     * true only if that rise reaches the target. Example: TROPHIES_02 has target 6; at progress 2,
     * a count of 4 stores 4, sets TO_SEND and returns false, and a count of 6 returns true. A
     * stepped count that hasn't risen returns false even at target. A plain entry qualifies once
     * val is at least the target.
     */
    private boolean checkProgress(Achievements ach, int val) {
        if (val > 0) {
            if (isIncremental[ach.ordinal()]) {
                val = scaleProgress(ach.ordinal(), val);
                if (progress[ach.ordinal()] < val) {
                    statuses[ach.ordinal()] = Status.TO_SEND.ordinal();
                    progress[ach.ordinal()] = val;
                    if (val >= thresholds[ach.ordinal()]) {
                        return true;
                    }
                }
            }
            else{
                if (val >= thresholds[ach.ordinal()]) {
                    statuses[ach.ordinal()] = Status.TO_SEND.ordinal();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Inverse test for upper-limit achievements: the entry qualifies while val lies between 0 and
     * the target inclusive.
     */
    private boolean checkLimit(Achievements ach, int val) {
        if (val >= 0 && val <= thresholds[ach.ordinal()]) {
            statuses[ach.ordinal()] = Status.TO_SEND.ordinal();
            return true;
        }
        return false;
    }

    /**
     * Returns the merged stats that mergeRemoteData stores only when some local value beats the
     * remote one; otherwise returns null.
     */
    public static String getBestStatsData(){
        return SoodexApp.getSpMgr().getString("css.m_AcM_051", null);
    }

    /**
     * Linear search that matches a Play Games id against each resource string, ignoring case.
     * Returns -1 when nothing matches, or when resolving a string throws, which is reported
     * together with the id.
     */
    private int findAchievementIndex(Context c, String id) {
        try {
            for (int i = 0; i < Achievements.values().length; i++) {
                if (c.getString(achievementIds[i]).equalsIgnoreCase(id)) {
                    return i;
                }
            }
        }
        catch (Exception e){
            SoodexApp.reportException(e, "AchID: " +  id + " vecCount:" + String.valueOf(achievementIds.length));
        }
        return -1;
    }

    private int scaleProgress(int i, int progress) {
        int v = stepDivisors[i];
        if (v > 0) {
            return progress / v;
        }
        return 0;
    }

    /**
     * Removes only the stored values; an existing AchievementMgr keeps its loaded arrays until a
     * new instance is constructed.
     */
    public static void clearSavedData(){
        SoodexApp.getSpMgr().remove("sp_cg006");
        SoodexApp.getSpMgr().remove("css.m_AcM_002");
        SoodexApp.getSpMgr().remove("css.m_AcM_050");
        SoodexApp.getSpMgr().remove("css.m_AcM_051");
    }

    /**
     * Adopts a higher remote step count and saves it, and moves a TO_SEND entry back to PENDING
     * because the server already holds at least that much. Returns local minus remote. Example:
     * local 10 and remote 7 return 3, which loadFromPlayGames sends as an increment; local 5 and
     * remote 7 store 7 and return 0.
     */
    private int applyProgress(int i, int progress) {
        if (this.progress[i] < progress) {
            this.progress[i] = progress;
            SoodexApp.getSpMgr().putString("css.m_AcM_002", SoodexTools.intArrayToString(this.progress));
            if (statuses[i] == Status.TO_SEND.ordinal()) {
                statuses[i] = Status.PENDING.ordinal();
                SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.intArrayToString(statuses));
            }
        }
        return this.progress[i] - progress;
    }

    /**
     * Checks every PENDING entry and counts those that reach their target; a stepped entry that
     * only advanced becomes TO_SEND without being counted. The upload runs before the saves, so
     * status changes made by sendToPlayGames are persisted as well.
     */
    public int submitPending(Activity c) {
        int result = 0;
        for (Achievements a : Achievements.values()) {
            if (statuses[a.ordinal()] == Status.PENDING.ordinal()) {
                if (checkAchievement(a)) {
                    result++;
                }
            }
        }
        // Without a Google account, TO_SEND entries stay queued for a later upload.
        if (UserMgr.isGoogleAccount()){
            sendToPlayGames(c);
        }
        SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.intArrayToString(statuses));
        SoodexApp.getSpMgr().putString("css.m_AcM_002", SoodexTools.intArrayToString(progress));
        return result;
    }

    /**
     * Rechecks only the three coin-balance achievements still PENDING, and writes to storage only
     * when one of them returns true.
     */
    public void checkCoinAchievements() {
        boolean save = false;
        if (statuses[Achievements.COINS_01.ordinal()] == Status.PENDING.ordinal()) {
            save = checkAchievement(Achievements.COINS_01);
        }
        if (statuses[Achievements.COINS_02.ordinal()] == Status.PENDING.ordinal()) {
            save = save || checkAchievement(Achievements.COINS_02);
        }
        if (statuses[Achievements.COINS_03.ordinal()] == Status.PENDING.ordinal()) {
            save = save || checkAchievement(Achievements.COINS_03);
        }
        if (save) {
            SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.intArrayToString(statuses));
            SoodexApp.getSpMgr().putString("css.m_AcM_002", SoodexTools.intArrayToString(progress));
        }
    }

    /**
     * Counts every entry past PENDING, so TO_SEND entries that have not yet been uploaded are
     * included.
     */
    public int countUnlocked() {
        int result = 0;
        for (int i = 0; i < statuses.length; i++) {
            if (statuses[i] > Status.PENDING.ordinal()) {
                result++;
            }
        }
        return result;
    }

    /**
     * For each TO_SEND entry, stepped achievements get their remote steps set to local progress
     * and plain ones are unlocked. The method itself writes nothing to storage.
     */
    public void sendToPlayGames(Activity c) {
        if (c != null) {
            AchievementsClient ac;
            if ((ac = PlayGames.getAchievementsClient(c)) != null) {
                for (int i = 0; i < statuses.length; i++) {
                    if (statuses[i] == Status.TO_SEND.ordinal()) {
                        try {
                            if (isIncremental[i]) {
                                ac.setSteps(c.getString(achievementIds[i]), progress[i]);
                            } else {
                                ac.unlock(c.getString(achievementIds[i]));
                            }
                            // A stepped entry below target goes back to PENDING so later checks
                            // can raise it. If the call throws, the status stays TO_SEND and the
                            // entry is retried on the next upload.
                            if (isIncremental[i] && progress[i] < thresholds[i]) {
                                statuses[i] = Status.PENDING.ordinal();
                            } else {
                                statuses[i] = Status.SENT.ordinal();
                            }
                        }
                        catch (Exception e){
                            SoodexApp.logException(e);
                        }
                        // Logging has its own try, so a failed resource-name lookup cannot undo
                        // the status already set.
                        try {
                            SoodexApp.logDebug("GS_ACHIEVEMENTS", "ID: " + c.getResources().getResourceEntryName(achievementIds[i]) + " Status: " + (statuses[i] == Status.SENT.ordinal() ? "UNLOCKED" : "UPDATED Steps: " + progress[i]));
                        }
                        catch (Exception e){
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a PENDING entry can be flagged; TO_SEND and SENT entries are left as they are and the
     * method returns false.
     */
    public boolean markToSend(Achievements ach) {
        if (statuses[ach.ordinal()] == Status.PENDING.ordinal()) {
            statuses[ach.ordinal()] = Status.TO_SEND.ordinal();
            SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.intArrayToString(statuses));
            return true;
        }
        return false;
    }

    /**
     * Loads the player's achievements asynchronously (cached data allowed) and reconciles each one
     * with local state in the callback. A failed task changes nothing.
     */
    public void loadFromPlayGames(Activity context) {
        if (context != null) {
            final AchievementsClient client = PlayGames.getAchievementsClient(context);
            client.load(false).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                @Override
                public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
                    if (task.isSuccessful()) {
                        boolean timeStampChanged = false;
                        // The unlock dates share the key read into highScores; the array starts
                        // zeroed when nothing is stored.
                        int[] achievementTimeStamps = new int[Achievements.values().length];
                        String t = SoodexApp.getSpMgr().getString("css.m_AcM_050", null);
                        if (t != null && t.length() > 0) {
                            SoodexTools.parseIntArray(t, achievementTimeStamps);
                        }
                        AnnotatedData<AchievementBuffer> data = task.getResult();
                        AchievementBuffer buffer = data.get();
                        Iterator<Achievement> it = buffer.iterator();
                        while (it.hasNext()) {
                            Achievement a = it.next();
                            int i  = findAchievementIndex(context, a.getAchievementId());
                            if (i >= 0 && i < Achievements.values().length) {
                                // Type 0 is a standard achievement and state 0 is unlocked, as the
                                // Play Games constants define them. A remote unlock marks the
                                // entry SENT locally; an entry SENT locally that the server
                                // reports locked returns to TO_SEND to be unlocked again.
                                if (a.getType() == 0) {
                                    if (a.getState() == 0 && statuses[i] != Status.SENT.ordinal()){
                                        statuses[i] = Status.SENT.ordinal();
                                    }
                                    else if (statuses[i] == Status.SENT.ordinal() && a.getState() != 0){
                                        statuses[i] = Status.TO_SEND.ordinal();
                                    }
                                } else if (a.getType() == 1) {
                                    if (a.getState() == 0 && statuses[i] != Status.SENT.ordinal()) {
                                        statuses[i] = Status.SENT.ordinal();
                                    } else {
                                        int val = applyProgress(i, a.getCurrentSteps());
                                        if (val > 0) {
                                            client.increment(context.getString(achievementIds[i]), val);
                                        }
                                    }
                                }
                                // For unlocked entries, the last-update timestamp is formatted by
                                // SoodexTools.formatDate and parsed as an int; the array is saved
                                // only when some value changed.
                                if (a.getState() == 0) {
                                    int date = Integer.valueOf(SoodexTools.formatDate(a.getLastUpdatedTimestamp()));
                                    if (achievementTimeStamps[i] != date) {
                                        achievementTimeStamps[i] = date;
                                        timeStampChanged = true;
                                    }
                                }
                            }
                        }
                        // Statuses are saved before sendToPlayGames runs, so the changes it makes
                        // here persist only through a later save.
                        SoodexApp.getSpMgr().putString("sp_cg006", SoodexTools.intArrayToString(statuses));
                        sendToPlayGames(context);
                        if (timeStampChanged) {
                            SoodexApp.getSpMgr().putString("css.m_AcM_050", SoodexTools.intArrayToString(achievementTimeStamps));
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps the per-entry maximum of stored and remote stats, and treats missing stats as zeros.
     * Remote gains update highScores. Local gains store the merged array for getBestStatsData; the
     * array is removed when the remote covers everything. Example: local [5,3] and remote [4,6]
     * set highScores to [5,6] and store [5,6] for submission.
     */
    public void mergeRemoteData(final String stats) {
        boolean sendData = false;
        boolean saveForSubmit = false;
        int str[] = new int[Achievements.values().length];
        if (stats != null && stats.length() > 0) {
            SoodexTools.parseIntArray(stats, str);
        }
        for (int i = 0; i < highScores.length; i++) {
            if (highScores[i] < str[i]) {
                highScores[i] = str[i];
                sendData = true;
            }
            if (str[i] < highScores[i]) {
                str[i] = highScores[i];
                saveForSubmit = true;
            }
        }
        if (sendData) {
            SoodexApp.getSpMgr().putString("css.m_AcM_050", SoodexTools.intArrayToString(highScores));
        }
        if (saveForSubmit) {
            SoodexApp.getSpMgr().putString("css.m_AcM_051", SoodexTools.intArrayToString(str));
        } else {
            SoodexApp.getSpMgr().remove("css.m_AcM_051");
        }
    }

}
