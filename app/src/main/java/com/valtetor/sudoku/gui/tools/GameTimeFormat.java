/*
 * Turns elapsed milliseconds into clock strings, truncating to whole seconds or minutes; Locale.US
 * keeps the digits ASCII.
 */
package com.valtetor.sudoku.gui.tools;

import java.util.Locale;

/**
 * Formats elapsed game time given in milliseconds.
 */
public class GameTimeFormat {

	/** "mm:ss", or "h:mm:ss" from one hour on. */
	public String format(long millis) {
		long seconds = millis / 1000;
		if (seconds >= 3600) {
			// 3725000 ms is 3725 s, shown as "1:02:05".
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		}
		// 59999 ms truncates to 59 s, giving "00:59".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/** The whole minutes, at least two digits. */
	public String formatMinutes(long millis) {
		// Not capped at 60: 3725000 ms gives "62".
		return String.format(Locale.US, "%02d", millis / 60000);
	}

	/** The seconds within the minute, two digits. */
	public String formatSeconds(long millis) {
		return String.format(Locale.US, "%02d", (millis / 1000) % 60);
	}
}
