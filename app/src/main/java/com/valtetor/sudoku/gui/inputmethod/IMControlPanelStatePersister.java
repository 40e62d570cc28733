/*
 * Saves and restores the panel's state through the app's preferences, falling back to a new SPMgr
 * when the app has none. restoreState must follow IMControlPanel.initialize, since it activates
 * methods and casts the method at SINGLE_NUMBER's index to IMSingleNumber.
 */
package com.valtetor.sudoku.gui.inputmethod;

import android.content.Context;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.SPMgr;

/**
 * Keeps the control panel's active input method, its notes mode and the single-number choice in
 * the preferences.
 */
public class IMControlPanelStatePersister {

	/**
	 * Package-visible so InputMethod.setLayout can remove it, which makes the panel start with the
	 * new default layout.
	 */
	static final String ACTIVE_METHOD_KEY = "spim_002";
	private static final String NOTES_MODE_KEY = "spim_003";
	private static final String SELECTED_NUMBER_KEY = "spim_004";

	private final SPMgr prefs;

	public IMControlPanelStatePersister(Context context) {
		SPMgr appPrefs = SoodexApp.getSpMgr();
		prefs = appPrefs != null ? appPrefs : new SPMgr(context);
	}

	public void saveState(IMControlPanel controlPanel) {
		prefs.putInt(ACTIVE_METHOD_KEY, controlPanel.getActiveMethodIndex());
		prefs.putBoolean(NOTES_MODE_KEY, controlPanel.isNotesMode());
		prefs.putInt(SELECTED_NUMBER_KEY, ((IMSingleNumber) controlPanel.getInputMethod(InputMethod.Layout.SINGLE_NUMBER.ordinal())).getSelectedNumber());
	}

	/** With nothing saved, the panel keeps the input layout it started with. */
	public void restoreState(IMControlPanel controlPanel) {
		// The current state is the default, so a missing key or a saved -1 leaves the active
		// method as it is.
		controlPanel.activateInputMethod(prefs.getInt(ACTIVE_METHOD_KEY, controlPanel.getActiveMethodIndex()));
		controlPanel.setNotesMode(prefs.getBoolean(NOTES_MODE_KEY, controlPanel.isNotesMode()));
		((IMSingleNumber) controlPanel.getInputMethod(InputMethod.Layout.SINGLE_NUMBER.ordinal())).selectNumber(prefs.getInt(SELECTED_NUMBER_KEY, 1));
	}
}
