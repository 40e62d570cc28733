package com.valtetor.sudoku.managers;

import android.content.Context;

import com.valtetor.sudoku2.R;

/**
 * Level tables. Map levels 1-400 are four groups of 100 (the tiers 1-4, GameModeMgr.getLevelRange);
 * every level above 400 is tier 5 (master). Scores are per theme: the difficulty, with
 * difficulty 4 above level 100 counted as theme 5.
 */
public class LevelMgr {

    private static final int[] BASE_SCORES = {500, 1000, 1500, 2000, 2500, 3000};
    private static final int[] MISTAKE_POINTS = {25, 50, 75, 100, 125, 150};
    private static final int[] LEADERBOARDS = {R.string.leaderboard_tier_1, R.string.leaderboard_tier_2,
            R.string.leaderboard_tier_3, R.string.leaderboard_tier_4, R.string.leaderboard_tier_5};
    // Highlight hints by index: 0 notes, 1 equal numbers, 2 row and column.
    private static final int[] HIGHLIGHT_PRICES = {3, 2, 2};

    /** The tier (1..5) of a map level. */
    public static int getLevelTier(int levelId) {
        for (int tier = 1; tier <= 4; tier++) {
            int[] range = GameModeMgr.getLevelRange(tier);
            if (levelId >= range[0] && levelId <= range[1]) return tier;
        }
        return 5;
    }

    /** {first, last} level of the tier holding the level. */
    public static int[] getLevelBounds(int levelId) {
        return GameModeMgr.getLevelRange(getLevelTier(levelId));
    }

    /** {group, position 1..100} of a level up to 400, which names its level data "DBT_group_position". */
    public static int[] getLevelPosition(int level) {
        int tier = getLevelTier(level);
        return new int[]{tier, level - GameModeMgr.getLevelRange(tier)[0] + 1};
    }

    public static int getBaseScore(int theme) {
        return BASE_SCORES[clampTheme(theme)];
    }

    public static int getMistakePoints(int theme) {
        return MISTAKE_POINTS[clampTheme(theme)];
    }

    /** A finished game pays its score divided by this in coins. */
    public static int getCoinDivisor(int difficulty) {
        return getBaseScore(difficulty) / 2;
    }

    private static int clampTheme(int theme) {
        return Math.max(0, Math.min(5, theme));
    }

    /** The unlock flags a new game of the difficulty starts with. */
    public static String getDefaultUnlockTokens(int difficulty) {
        return "true|true|true";
    }

    /** The leaderboard of a tier (1..5), or null. */
    public static String getLeaderboardId(Context context, int tier) {
        if (tier < 1 || tier > 5) return null;
        return context.getString(LEADERBOARDS[tier - 1]);
    }

    /** Hint prices by level number; levels above 100 (master) cost more. */
    public static float getLevelFactor(int level) {
        return level > 100 ? 3f : 2f;
    }

    public static float getRandomHintPrice(int level) {
        return level > 100 ? 3f : 2f;
    }

    public static float getSelectedHintPrice(int level) {
        return level > 100 ? 4f : 3f;
    }

    public static int getNotesHintPrice(int level) {
        return level > 100 ? 6 : 5;
    }

    public static int getHighlightPrice(int level, int index) {
        return HIGHLIGHT_PRICES[index] + (level > 100 ? 1 : 0);
    }
}
