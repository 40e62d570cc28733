/*
 * Drives the game settings screen and checks what its Done button writes and returns. Validation,
 * input layout and theme choices go to the app's managers and preferences. The result intent
 * carries a themeChanged flag that is true only when the theme option was changed.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.inputmethod.InputMethod;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GameSetupActivityTest {

    @Test
    public void settingsAreWrittenAndAThemeChangeIsReturned() {
        GameSetupActivity activity = Robolectric.buildActivity(GameSetupActivity.class).setup().get();

        ((RadioGroup) activity.findViewById(R.id.gameSetup_rgValidation)).check(R.id.gameSetup_rbValidationNone);
        ((RadioGroup) activity.findViewById(R.id.gameSetup_rgInputLayout)).check(R.id.gameSetup_rbSingleNumber);
        activity.findViewById(R.id.gameSetup_cbAnimatedTheme).performClick();
        activity.findViewById(R.id.gameSetup_btnDone).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("themeChanged", false));
        // The none-validation choice is stored as mode 3.
        assertEquals(3, GameSetupMgr.getValidationMode());
        assertEquals(InputMethod.Layout.SINGLE_NUMBER, InputMethod.getSelected());
        // The animated-theme choice is stored under the preference key "sp22a".
        assertTrue(SoodexApp.getSpMgr().getBoolean("sp22a", false));
    }

    @Test
    public void aThemeChangeIsReturnedAfterTheScreenIsRecreated() {
        ActivityController<GameSetupActivity> controller = Robolectric.buildActivity(GameSetupActivity.class).setup();
        controller.get().findViewById(R.id.gameSetup_cbAnimatedTheme).performClick();

        // Recreate rebuilds the screen, and the earlier theme toggle must still count when Done is
        // tapped on the new instance.
        controller.recreate();
        controller.get().findViewById(R.id.gameSetup_btnDone).performClick();

        assertTrue(shadowOf(controller.get()).getResultIntent().getBooleanExtra("themeChanged", false));
    }

    @Test
    public void leavingWithTheSameThemeReturnsNoThemeChange() {
        GameSetupActivity activity = Robolectric.buildActivity(GameSetupActivity.class).setup().get();

        activity.findViewById(R.id.gameSetup_btnDone).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        // The default of true means a missing extra fails the check, so the flag must be present
        // and false.
        assertFalse(result.getBooleanExtra("themeChanged", true));
        // Robolectric gives each test fresh preferences, so the earlier test's write does not show
        // here.
        assertFalse(SoodexApp.getSpMgr().getBoolean("sp22a", false));
    }
}
