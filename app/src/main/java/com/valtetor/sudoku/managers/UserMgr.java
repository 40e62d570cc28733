/*
 * Keeps all player state in static calls over the app's SPMgr preferences, with no fields of its
 * own beyond a marker instance and a cached event object. Writers such as addCoins,
 * saveLevelResult and saveCustomChallengeStars also record what changed since the last upload: a
 * coin delta, a pending level range and a dirty flag. WSMgr reads these into requests and clears
 * the delta and range only after the server accepts them. Per-tier and per-mode values share one
 * key prefix with the number appended. initCoinsIfMissing must run before getInstance returns
 * non-null, and resetAllUserData calls it again after wiping the user keys.
 */
package com.valtetor.sudoku.managers;

import android.content.Context;

import com.valtetor.library.crypt.SoodexCrypt;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.utils.UserEventData;
import com.valtetor.sudoku2.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The player's profile and progress, kept in SPMgr: coins, map progress, scores per difficulty
 * tier, daily challenge stars, event data, the account and the purchase state that billing sets.
 */
public class UserMgr {

    /**
     * These keys are the preference names on players' devices, so renaming one makes its stored
     * value unreachable and the getter falls back to its default.
     */
    private static final String COINS = "spus_101";
    private static final String COIN_DELTA = "spus_102";
    private static final String CURRENT_LEVEL = "spus_103";
    private static final String LEVEL_STARS = "spus_104";
    private static final String PENDING_RANGE = "spus_105";
    private static final String FINISH_DAY = "spus_106";
    private static final String FINISH_COUNT = "spus_107";
    private static final String SELECTED_DIFFICULTY = "spus_108";
    /**
     * The tier is appended as text, so tier 3 reads and writes "spus_113".
     */
    private static final String TIER_SCORE = "spus_11";   // + tier 1..5
    private static final String STARS_BY_TYPE = "spus_12"; // + mode 1..4
    private static final String TUTORIAL_RESULT = "spus_13"; // + tutorial type
    private static final String ACCOUNT_KEY = "spus_140";
    private static final String ACCOUNT_NAME = "spus_141";
    private static final String AID_CODE = "spus_142";
    private static final String AID_FLAG = "spus_143";
    private static final String BASE_PLAN = "spus_144";
    private static final String PLAYER_INDEX = "spus_145";
    private static final String USER_TOKEN = "spus_146";
    private static final String USER_NOTE = "spus_147";
    private static final String BETA_TESTER = "spus_148";
    private static final String PENDING_PROMO = "spus_150";
    private static final String PENDING_REWARDS = "spus_151";
    private static final String PENDING_NOTIFICATIONS = "spus_152";
    private static final String UPDATE_REQUIRED = "spus_153";
    private static final String AD_COUNT = "spus_154"; // + ad type
    private static final String INTERSTITIAL_COUNT = "spus_155";
    private static final String BANNER_STATUS = "spus_156";
    private static final String PRO_STATUS = "spus_170";
    private static final String PRODUCT_PURCHASED = "spus_171";
    private static final String PURCHASE_COUNT = "spus_172";
    private static final String LAST_PURCHASE = "spus_173";
    // Daily challenge: the current month's cache "key|day stars|total as a char" and one char
    // per month (DailyChallengeMgr.getMonthPosition) holding that month's total, +100 once finished.
    private static final String DC_CACHE = "spus_0330";
    private static final String DC_DIRTY = "spus_0331";
    private static final String DC_MONTHS = "spus_0332";

    /**
     * The keys resetAllUserData wipes. Tier scores and mode stars have their own loop there.
     * Tutorial results, the beta flag, the messaging token, the ad counters and the purchase keys
     * are not listed and outlive a reset.
     */
    private static final String[] USER_KEYS = {COINS, COIN_DELTA, CURRENT_LEVEL, LEVEL_STARS,
            PENDING_RANGE, FINISH_DAY, FINISH_COUNT, SELECTED_DIFFICULTY, ACCOUNT_KEY, ACCOUNT_NAME, AID_CODE,
            AID_FLAG, BASE_PLAN, PLAYER_INDEX, USER_TOKEN, PENDING_PROMO, PENDING_REWARDS,
            PENDING_NOTIFICATIONS, UPDATE_REQUIRED, DC_CACHE, DC_DIRTY, DC_MONTHS};

    /**
     * Only a marker that setup ran; every member is static, so the object carries no state.
     */
    private static UserMgr instance;
    /**
     * Cached across calls; getEventData replaces it whenever the running event changes.
     */
    private static UserEventData eventData;

    private static SPMgr prefs() {
        return SoodexApp.getSpMgr();
    }

    /** Null until the user data has been set up (initCoinsIfMissing, at the database start). */
    public static UserMgr getInstance() {
        return instance;
    }

    // region Coins

    public static int getCoins() {
        return prefs().getInt(COINS, 0);
    }

    /** A new player starts with a full purse. */
    public static void initCoinsIfMissing() {
        // Reading with -1 as the default tells a missing key from a stored balance of 0, so a
        // player who spent everything is not refilled.
        if (prefs().getInt(COINS, -1) < 0) {
            prefs().putInt(COINS, CoinMgr.getCoinLimit(false));
        }
        // Assigned even when coins already existed, so any setup path that reaches here makes
        // getInstance non-null.
        instance = new UserMgr();
    }

    /**
     * The balance and the unsent delta move together: +10 followed by spending 4 leaves a delta of
     * 6 until syncCoins clears it.
     */
    public static void addCoins(int amount) {
        prefs().putInt(COINS, getCoins() + amount);
        prefs().putInt(COIN_DELTA, getCoinDelta() + amount);
    }

    /** Refuses, and changes nothing, when the player holds fewer coins than the amount. */
    public static boolean spendCoins(int amount) {
        int coins = getCoins();
        // A negative amount is refused too, so spending can never add coins.
        if (amount < 0 || amount > coins) {
            return false;
        }
        prefs().putInt(COINS, coins - amount);
        prefs().putInt(COIN_DELTA, getCoinDelta() - amount);
        return true;
    }

    /** The coin change not yet sent to the game's web service. */
    public static int getCoinDelta() {
        return prefs().getInt(COIN_DELTA, 0);
    }

    public static void clearCoinDelta() {
        prefs().remove(COIN_DELTA);
    }

    // endregion

    // region Map progress, difficulty and scores

    public static int getCurrentLevel() {
        // A new player starts on level 1.
        return prefs().getInt(CURRENT_LEVEL, 1);
    }

    /** Progress only moves forward. */
    public static void setNextLevel(int levelId) {
        if (levelId > getCurrentLevel()) {
            prefs().putInt(CURRENT_LEVEL, levelId);
        }
    }

    /** The tier of the level the player has reached (1..5, 5 = master). */
    public static int getDifficultyTier() {
        return LevelMgr.getLevelTier(getCurrentLevel());
    }

    public static boolean isMaxTier() {
        return getDifficultyTier() == 5;
    }

    /** -1 while the player has chosen none. */
    public static int getSelectedDifficulty() {
        return prefs().getInt(SELECTED_DIFFICULTY, -1);
    }

    public static void setSelectedDifficulty(int difficulty) {
        prefs().putInt(SELECTED_DIFFICULTY, difficulty);
    }

    public static String getDifficultyLabel(Context context, int difficulty) {
        // Any value outside 1..4, including -1 and 5, shows the master label.
        switch (difficulty) {
            case 1: return context.getString(R.string.GM_easy);
            case 2: return context.getString(R.string.GM_normal);
            case 3: return context.getString(R.string.GM_hard);
            case 4: return context.getString(R.string.GM_veryHard);
            default: return context.getString(R.string.GM_master);
        }
    }

    public static String getLevelName(Context context, int levelId) {
        return getDifficultyLabel(context, LevelMgr.getLevelTier(levelId));
    }

    public static String getCurrentLevelName(Context context) {
        return getLevelName(context, getCurrentLevel());
    }

    /**
     * Keeps the best stars (3 less the mistakes) of a map level, one digit per level id, and
     * with pending marks the level as progress to send.
     */
    public static void saveLevelResult(int levelId, int mistakes, boolean pending) {
        // Zero, one or two mistakes give 3, 2 or 1 stars; three or more give 0, which
        // setLevelStars never writes over an existing digit.
        setLevelStars(levelId, Math.max(0, 3 - mistakes));
        if (pending) {
            String[] range = getPendingRange();
            int count = Integer.parseInt(range[0]);
            // Widens the stored range to cover this level: from "0|0|0", saving level 7 writes
            // "1|7|7", then saving level 5 writes "2|5|7".
            int from = count == 0 ? levelId : Math.min(Integer.parseInt(range[1]), levelId);
            int to = count == 0 ? levelId : Math.max(Integer.parseInt(range[2]), levelId);
            prefs().putString(PENDING_RANGE, (count + 1) + "|" + from + "|" + to);
        }
    }

    /** The stars a rewarded ad gives back on the last map level played. */
    public static void grantMapReward(int stars) {
        // The level before the current one, clamped to 1 while the player is still on level 1.
        setLevelStars(Math.max(1, getCurrentLevel() - 1), stars);
    }

    private static void setLevelStars(int levelId, int stars) {
        if (levelId < 1) return;
        // Index 0 is a placeholder so the level id is the index; the string is padded with '0' up
        // to the id, so a first save of level 3 builds "0000" before setting index 3.
        StringBuilder all = new StringBuilder(prefs().getString(LEVEL_STARS, ""));
        while (all.length() <= levelId) all.append('0');
        int old = Character.getNumericValue(all.charAt(levelId));
        // Only an improvement is written, and the map star counter grows by the gain alone: old 1
        // and new 3 add 2 to mode 1.
        if (stars > old) {
            all.setCharAt(levelId, Character.forDigit(stars, 10));
            prefs().putString(LEVEL_STARS, all.toString());
            prefs().putInt(STARS_BY_TYPE + 1, getCountByType(1) + stars - old);
        }
    }

    /** {count, first level, last level} of the map results not yet sent. */
    public static String[] getPendingRange() {
        // Always gives three strings for the stored "count|from|to" form; callers parse them with
        // Integer.parseInt.
        return prefs().getString(PENDING_RANGE, "0|0|0").split("\\|");
    }

    public static void clearPendingRange() {
        prefs().remove(PENDING_RANGE);
    }

    /** Stars won per game mode: 1 map, 2 classic, 3 daily challenge, 4 event; -1 all. */
    public static int getCountByType(int type) {
        if (type == -1) {
            int all = 0;
            // Sums the four mode counters by calling itself for each.
            for (int mode = 1; mode <= 4; mode++) all += getCountByType(mode);
            return all;
        }
        return prefs().getInt(STARS_BY_TYPE + type, 0);
    }

    public static void addModeReward(int mode, int remainingHints) {
        // Adds the remaining hints to the mode's counter instead of replacing it.
        prefs().putInt(STARS_BY_TYPE + mode, getCountByType(mode) + remainingHints);
    }

    /** Adds a finished game's score to its tier's total, and counts today's finished games. */
    public static void saveHiScore(int difficulty, int level, int score) {
        // Very hard games on levels above 100 count toward tier 5: difficulty 4 on level 150 gives
        // tier 5, on level 80 tier 4. Out-of-range tiers and scores of 0 or less skip the total
        // but still count as a finished game.
        int tier = (difficulty == 4 && level > 100) ? 5 : difficulty;
        if (tier >= 1 && tier <= 5 && score > 0) {
            updateDifficultyScore(tier, getDifficultyScore(tier) + score);
        }
        int today = dayNumber();
        // A stored day other than today restarts the count, so the first game of a new day stores
        // 1.
        int count = prefs().getInt(FINISH_DAY, 0) == today ? getFinishCount() : 0;
        prefs().putInt(FINISH_DAY, today);
        prefs().putInt(FINISH_COUNT, count + 1);
    }

    /** The number of games finished today, this one included. */
    public static int getFinishCount() {
        // A count from an earlier day reads as 0 without being rewritten.
        return prefs().getInt(FINISH_DAY, 0) == dayNumber() ? prefs().getInt(FINISH_COUNT, 0) : 0;
    }

    /** Today's first six finished games earn a bonus when coin mode is off. */
    public static boolean isBonusEligible() {
        int count = getFinishCount();
        return count >= 1 && count <= 6;
    }

    private static int dayNumber() {
        Calendar now = Calendar.getInstance();
        // Year times 1000 plus the day of the year, which never exceeds 366, gives one increasing
        // number per calendar day: day 45 of year Y is Y*1000+45.
        return now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
    }

    /** The leaderboard total of a tier (1..5). */
    public static int getDifficultyScore(int tier) {
        return prefs().getInt(TIER_SCORE + tier, 0);
    }

    public static void updateDifficultyScore(int tier, int score) {
        prefs().putInt(TIER_SCORE + tier, score);
    }

    /** Keeps a score read back from the web service when it beats the local one. */
    public static void recordDifficultyScore(int fromLevel, int toLevel, int score) {
        int tier = LevelMgr.getLevelTier(fromLevel);
        // A range whose two ends fall in different tiers is dropped.
        if (tier == LevelMgr.getLevelTier(toLevel) && score > getDifficultyScore(tier)) {
            updateDifficultyScore(tier, score);
        }
    }

    public static void setTutorialResult(int tutorial, int result, boolean done) {
        // A tutorial not done stores -1 in place of its result.
        prefs().putInt(TUTORIAL_RESULT + tutorial, done ? result : -1);
    }

    /** After the remote level total grew, the map is drawn again with the new levels. */
    public static void resetDefaultProgress() {
        prefs().putBoolean("sp26", true);
    }

    /** Gives a player of an old version a coin purse where none is stored. */
    public static boolean upgradeLegacyData() {
        initCoinsIfMissing();
        return true;
    }

    // endregion

    // region Daily challenge

    /** {key yyyyMM, stars per day (index 0 unused), month total as one char}. */
    public static String[] loadDcProgressCache() {
        // The -1 limit keeps trailing empty fields, so a stored cache still splits into three
        // parts; anything shorter falls back to an empty month with no key.
        String[] cache = prefs().getString(DC_CACHE, "").split("\\|", -1);
        if (cache.length < 3) {
            cache = new String[]{"", emptyDays(), String.valueOf((char) 0)};
        }
        return cache;
    }

    private static String emptyDays() {
        // 32 slots so that days 1..31 index directly, with slot 0 unused.
        char[] days = new char[32];
        Arrays.fill(days, '0');
        return new String(days);
    }

    /** False, and the cache starts the month afresh, when it holds another month. */
    public static boolean validateDcProgressKey(String yearMonth) {
        // An empty cache matches no key, so the first call always writes a fresh month.
        if (yearMonth.equals(loadDcProgressCache()[0])) {
            return true;
        }
        prefs().putString(DC_CACHE, yearMonth + "|" + emptyDays() + "|" + (char) 0);
        return false;
    }

    public static String getDailyChallengeStars() {
        return loadDcProgressCache()[1];
    }

    public static void saveDailyChallengeStars(String yearMonth, String levelState) {
        // yearMonth must start with six digits; GregorianCalendar counts months from 0, hence
        // month - 1.
        int year = Integer.parseInt(yearMonth.substring(0, 4));
        int month = Integer.parseInt(yearMonth.substring(4, 6));
        int days = new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
        int total = 0;
        for (int i = 1; i < levelState.length(); i++) {
            // A non-digit gives -1 from getNumericValue and counts as 0.
            total += Math.max(0, Character.getNumericValue(levelState.charAt(i)));
        }
        // Stars on the month's last day, the index equal to the day count, mark the month finished
        // and add 100: 40 stars with the last day played store 140.
        if (levelState.length() > days && Character.getNumericValue(levelState.charAt(days)) > 0) {
            total += 100;
        }
        // The total is stored as one char, whatever its size.
        prefs().putString(DC_CACHE, yearMonth + "|" + levelState + "|" + (char) total);
        saveCustomChallengeStars(year, month, total);
    }

    /** {1 when the month's trophy was won else 0, the month's stars}. */
    public static int[] getCustomChallengeStars(int year, int month) {
        int position = DailyChallengeMgr.getMonthPosition(year, month);
        String months = prefs().getString(DC_MONTHS, "");
        // A missing or out-of-range slot reads as 0; a stored 140 returns {1, 40}.
        int value = (position >= 0 && position < months.length()) ? months.charAt(position) : 0;
        return new int[]{value >= 100 ? 1 : 0, value % 100};
    }

    public static void saveCustomChallengeStars(int year, int month, int stars) {
        int position = DailyChallengeMgr.getMonthPosition(year, month);
        if (position < 0) return;
        StringBuilder months = new StringBuilder(prefs().getString(DC_MONTHS, ""));
        while (months.length() <= position) months.append((char) 0);
        // Writes and raises the dirty flag only when the value changed, so repeating the same save
        // leaves the flag alone.
        if (months.charAt(position) != stars) {
            months.setCharAt(position, (char) stars);
            prefs().putString(DC_MONTHS, months.toString());
            prefs().putInt(DC_DIRTY, 1);
        }
    }

    /** Months whose trophy was won. */
    public static int getDailyChallengeCount() {
        int count = 0;
        for (char total : prefs().getString(DC_MONTHS, "").toCharArray()) {
            // Counts the totals that carry the +100 finish mark.
            if (total >= 100) count++;
        }
        return count;
    }

    /** True while daily challenge progress waits to be sent. */
    public static boolean isProgressDirty() {
        return prefs().getInt(DC_DIRTY, 0) == 1;
    }

    // endregion

    /** The running event's progress, or null when no event runs. */
    public static UserEventData getEventData() {
        // A missing event manager is treated like no running event.
        if (SoodexApp.getEventMgr() == null || SoodexApp.getEventMgr().getEventId() == EventMgr.EventId.NONE) {
            eventData = null;
        } else if (eventData == null || eventData.getEventId() != SoodexApp.getEventMgr().getEventId()) {
            eventData = new UserEventData(true);
        }
        return eventData;
    }

    // region Account

    /** The Play Games player id, or null. */
    public static String getAccountKey() {
        return prefs().getString(ACCOUNT_KEY, null);
    }

    public static void setAccount(String playerId, String displayName) {
        prefs().putString(ACCOUNT_KEY, playerId);
        prefs().putString(ACCOUNT_NAME, displayName);
    }

    public static String getAccountData() {
        return prefs().getString(ACCOUNT_NAME, null);
    }

    public static boolean isGoogleAccount() {
        return getAccountKey() != null;
    }

    public static boolean isSignedIn() {
        // Needs both a server index and a stored e-mail id.
        return getPlayerIndex() > 0 && getAidCode() != null;
    }

    /** The e-mail id, kept encrypted; null when the player has given none. */
    public static String getAidCode() {
        return prefs().getString(AID_CODE, null);
    }

    public static void storeEncryptedAid(String email) {
        if (email == null || email.isEmpty()) {
            // Null or empty removes the stored id, so getAidCode returns null again.
            prefs().remove(AID_CODE);
        } else {
            // Encrypted with the app hash; WSMgr.verifyAccount builds the same id to send.
            prefs().putString(AID_CODE, SoodexCrypt.encryptText(SoodexApp.getAppHash(), email));
        }
    }

    /** Whether the player wants news by e-mail. */
    public static void setAidFlag(boolean emailNews) {
        prefs().putBoolean(AID_FLAG, emailNews);
    }

    public static String getBasePlan() {
        return prefs().getString(BASE_PLAN, null);
    }

    /** Above 0 once the player is registered with the game's web service. */
    public static int getPlayerIndex() {
        return prefs().getInt(PLAYER_INDEX, 0);
    }

    public static void setPlayerIndex(int playerIndex, String basePlan) {
        prefs().putInt(PLAYER_INDEX, playerIndex);
        prefs().putString(BASE_PLAN, basePlan);
    }

    /** The player's nickname. */
    public static String getUserToken() {
        return prefs().getString(USER_TOKEN, null);
    }

    public static void setUserToken(String nickname) {
        prefs().putString(USER_TOKEN, nickname);
    }

    /** The messaging token of this device. */
    public static void setUserNote(String token) {
        prefs().putString(USER_NOTE, token);
    }

    public static String getUserType() {
        // A subscription wins over premium when both are set.
        return isSubscribed() ? "subscribed" : isPremium() ? "premium" : "free";
    }

    public static String getPendingPromo() {
        return prefs().getString(PENDING_PROMO, null);
    }

    public static int[] getPendingRewards() {
        // A one-element array holding the stored count.
        return new int[]{prefs().getInt(PENDING_REWARDS, 0)};
    }

    public static int getPendingNotifications() {
        return prefs().getInt(PENDING_NOTIFICATIONS, 0);
    }

    public static boolean isUpdateRequired() {
        return prefs().getBoolean(UPDATE_REQUIRED, false);
    }

    /** The beta-tester flag. */
    public static boolean isBetaTester() {
        return prefs().getBoolean(BETA_TESTER, false);
    }

    public static void setBetaTester(boolean betaTester) {
        prefs().putBoolean(BETA_TESTER, betaTester);
    }

    /** Clears the last sync time, so that the next sync exchanges all stats. */
    public static void clearLastSyncTime() {
        prefs().remove("sp4");
    }

    /** Forgets the player's progress and account; the purchase state stays with billing. */
    public static void resetAllUserData() {
        // Keys are removed, not zeroed, so the getters fall back to their defaults, such as level
        // 1 and difficulty -1.
        for (String key : USER_KEYS) prefs().remove(key);
        for (int i = 1; i <= 5; i++) {
            prefs().remove(TIER_SCORE + i);
            prefs().remove(STARS_BY_TYPE + i);
        }
        eventData = null;
        // Restores a full free-tier purse and the instance, since COINS was just removed.
        initCoinsIfMissing();
    }

    // endregion

    // region Purchases and ads

    /** The premium product was bought (set by billing after a verified purchase). */
    public static boolean isPremium() {
        return prefs().getBoolean(PRODUCT_PURCHASED, false);
    }

    /** A verified Google Play order stands (set by PurchaseLogic). */
    public static boolean isSubscribed() {
        return prefs().getInt(PRO_STATUS, 0) == 1;
    }

    public static void setProStatus(int status) {
        prefs().putInt(PRO_STATUS, status);
    }

    public static void setProductPurchased(boolean purchased) {
        prefs().putBoolean(PRODUCT_PURCHASED, purchased);
    }

    /** A bought coin refill fills the purse up to the limit. */
    public static void onConsumablePurchased() {
        // The limit depends on the subscription. Going through addCoins also adds the refill to
        // the unsent delta, and a purse at or over the limit is left as it is.
        int missing = CoinMgr.getCoinLimit(isSubscribed()) - getCoins();
        if (missing > 0) addCoins(missing);
    }

    public static void addPurchaseScore(String productId, String savedPurchase) {
        prefs().putInt(PURCHASE_COUNT, prefs().getInt(PURCHASE_COUNT, 0) + 1);
        // Stored as "productId|savedPurchase", or as the product id alone when nothing was saved.
        prefs().putString(LAST_PURCHASE, savedPurchase == null ? productId : productId + "|" + savedPurchase);
    }

    /** Counts the ads seen by type: 2 interstitial, 3 rewarded. */
    public static void trackAdRevenue(int adType) {
        // Each ad type has its own counter, the type appended to the key as text.
        prefs().putInt(AD_COUNT + adType, prefs().getInt(AD_COUNT + adType, 0) + 1);
    }

    public static void incrementInterstitialCount() {
        prefs().putInt(INTERSTITIAL_COUNT, prefs().getInt(INTERSTITIAL_COUNT, 0) + 1);
    }

    public static void setBannerStatus(int status) {
        prefs().putInt(BANNER_STATUS, status);
    }

    // endregion
}
