/*
 * Loads the current game settings into the screen's controls on create and writes them back in
 * saveSettings, which runs on pause and again in finish. The values at opening (theme mode, input
 * layout and sorted numpad) are kept in fields so that saving can tell what changed. A layout
 * change rewrites the layout and raises a rebuild flag, and a theme change is reported in the
 * result.
 */
package com.valtetor.sudoku.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.inputmethod.InputMethod;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.SPMgr;
import com.valtetor.sudoku.managers.ThemeMgr;
import com.valtetor.sudoku2.R;

/**
 * The in-game settings, opened by GameActivity for result 9600. The result carries
 * "themeChanged" when the theme changed, so the game screen is recreated with it.
 */
public class GameSetupActivity extends Activity {

    private SPMgr prefs;
    /**
     * Kept across recreation in the instance state. By then onPause has already saved the new
     * theme, and reading it again would hide the change from finish.
     */
    private int startThemeMode;
    private InputMethod.Layout startLayout;
    private boolean startSortedNumpad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
        setContentView(R.layout.activity_game_setup);
        prefs = SoodexApp.getSpMgr();
        startThemeMode = savedInstanceState != null
                ? savedInstanceState.getInt("startThemeMode", ThemeMgr.loadThemeSettings()[0])
                : ThemeMgr.loadThemeSettings()[0];
        startLayout = InputMethod.getSelected();
        // startLayout and this value are read fresh after a recreation, unlike startThemeMode.
        startSortedNumpad = prefs.getBoolean("sp22", false);

        // Mode 2 checks the rules button, 3 the none button, and any other value the solution
        // button; saveSettings writes 1 for solution.
        switch (GameSetupMgr.getValidationMode()) {
            case 2:
                ((RadioGroup) findViewById(R.id.gameSetup_rgValidation)).check(R.id.gameSetup_rbValidationRules);
                break;
            case 3:
                ((RadioGroup) findViewById(R.id.gameSetup_rgValidation)).check(R.id.gameSetup_rbValidationNone);
                break;
            default:
                ((RadioGroup) findViewById(R.id.gameSetup_rgValidation)).check(R.id.gameSetup_rbValidationSolution);
                break;
        }
        ((RadioGroup) findViewById(R.id.gameSetup_rgInputLayout)).check(startLayout == InputMethod.Layout.SINGLE_NUMBER
                ? R.id.gameSetup_rbSingleNumber : R.id.gameSetup_rbNumpad);
        ((CheckBox) findViewById(R.id.gameSetup_cbSortedNumpad)).setChecked(startSortedNumpad);
        ((CheckBox) findViewById(R.id.gameSetup_cbShadeNumbers)).setChecked(prefs.getBoolean("sp23", true));
        ((CheckBox) findViewById(R.id.gameSetup_cbShowArrows)).setChecked(prefs.getBoolean("sp17", false));
        ((CheckBox) findViewById(R.id.gameSetup_cbButtonCaptions)).setChecked(prefs.getBoolean("sp17b", true));
        ((CheckBox) findViewById(R.id.gameSetup_cbShowTimer)).setChecked(prefs.getBoolean("sp19", true));
        ((SeekBar) findViewById(R.id.gameSetup_sbBoardPadding)).setProgress(prefs.getInt("sp18", 0));
        ((CheckBox) findViewById(R.id.gameSetup_cbAnimatedTheme)).setChecked(startThemeMode != ThemeMgr.CLASSIC);

        findViewById(R.id.gameSetup_btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("startThemeMode", startThemeMode);
    }

    /** Writes what the screen shows; the game screen reads it in applySettings. */
    private void saveSettings() {
        int validation = ((RadioGroup) findViewById(R.id.gameSetup_rgValidation)).getCheckedRadioButtonId();
        GameSetupMgr.setValidationMode(validation == R.id.gameSetup_rbValidationRules ? 2
                : validation == R.id.gameSetup_rbValidationNone ? 3 : 1);

        InputMethod.Layout layout = ((RadioGroup) findViewById(R.id.gameSetup_rgInputLayout)).getCheckedRadioButtonId()
                == R.id.gameSetup_rbSingleNumber ? InputMethod.Layout.SINGLE_NUMBER : InputMethod.Layout.NUMPAD;
        boolean sortedNumpad = ((CheckBox) findViewById(R.id.gameSetup_cbSortedNumpad)).isChecked();
        // The layout is written only when it differs from the one at opening.
        if (layout != startLayout) {
            InputMethod.setLayout(layout);
        }
        // The control panel is rebuilt once when its layout changed.
        if (layout != startLayout || sortedNumpad != startSortedNumpad) {
            // The comparison is with the values at opening, so switching an option away and back
            // before leaving raises nothing.
            prefs.putBoolean("sp22a", true);
        }
        prefs.putBoolean("sp22", sortedNumpad);
        prefs.putBoolean("sp23", ((CheckBox) findViewById(R.id.gameSetup_cbShadeNumbers)).isChecked());
        prefs.putBoolean("sp17", ((CheckBox) findViewById(R.id.gameSetup_cbShowArrows)).isChecked());
        prefs.putBoolean("sp17b", ((CheckBox) findViewById(R.id.gameSetup_cbButtonCaptions)).isChecked());
        prefs.putBoolean("sp19", ((CheckBox) findViewById(R.id.gameSetup_cbShowTimer)).isChecked());
        prefs.putInt("sp18", ((SeekBar) findViewById(R.id.gameSetup_sbBoardPadding)).getProgress());

        int themeMode = ((CheckBox) findViewById(R.id.gameSetup_cbAnimatedTheme)).isChecked() ? ThemeMgr.ANIMATED : ThemeMgr.CLASSIC;
        // The theme is saved only when the checkbox differs from the stored mode, so the stored
        // settings are left alone when nothing changed.
        if (themeMode != ThemeMgr.loadThemeSettings()[0]) {
            ThemeMgr.saveThemeSettings(themeMode, ThemeMgr.ST_CLASSIC);
        }
    }

    @Override
    public void finish() {
        // Settings are saved before the result is built so that themeChanged compares the stored
        // mode after this screen's edits; onPause then saves the same values again.
        saveSettings();
        Intent result = new Intent();
        // True only when the stored mode now differs from the mode at first opening; switching the
        // theme on and off again reports false.
        result.putExtra("themeChanged", ThemeMgr.loadThemeSettings()[0] != startThemeMode);
        setResult(RESULT_OK, result);
        super.finish();
    }
}
