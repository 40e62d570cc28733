package com.valtetor.sudoku.gui.tools;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameTimeFormatTest {

    @Test
    public void minutesAndSecondsUnderAnHourAndHoursFromThen() {
        GameTimeFormat format = new GameTimeFormat();

        assertEquals("01:05", format.format(65_999));
        assertEquals("59:59", format.format(3_599_000));
        assertEquals("1:02:05", format.format(3_725_000));
        assertEquals("62", format.formatMinutes(3_725_000));
        assertEquals("05", format.formatSeconds(3_725_000));
    }
}
