/*
 * Checks how a global level number maps to its tier, its stored group and its number within the
 * group at the tier edges, and the span LevelMgr.getLevelBounds gives for a level. For example,
 * 101 is tier 2, group 2, number 1, with bounds 101 to 200. Level 401 opens tier 5, is kept in
 * group 4 as number 101, and spans 401 to 1200.
 */
package com.valtetor.sudoku.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valtetor.sudoku.db.SudokuTokenizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelMgrTest {

    @Test
    public void aLevelIsPlacedInItsTierAtTheTierEdges() {
        assertLevel(100, 1, "1", "100");
        assertLevel(101, 2, "2", "1");
        assertLevel(400, 4, "4", "100");
        // Master levels are stored as group 4 with numbers above 100.
        assertLevel(401, 5, "4", "101");

        assertArrayEquals(new int[]{101, 200}, LevelMgr.getLevelBounds(101));
        assertArrayEquals(new int[]{401, 1200}, LevelMgr.getLevelBounds(401));
    }

    private static void assertLevel(int level, int tier, String group, String number) {
        // The second constructor argument is 1 in every case; only the group and the level number
        // are read back from the tokenizer.
        SudokuTokenizer tokenizer = new SudokuTokenizer(level, 1);
        assertEquals("tier of " + level, tier, LevelMgr.getLevelTier(level));
        assertEquals("group of " + level, group, tokenizer.getGroup());
        assertEquals("number of " + level, number, tokenizer.getLevelNumber());
    }
}
