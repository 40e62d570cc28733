/*
 * Opens the daily challenge from the main menu with the GameServer running, once its button is
 * enabled. It then finds the map button for the unlocked day and checks that tapping it adds the
 * "css.g_DCWD" dialog. Its await runs only what is already due on the main looper and does not
 * advance the clock as AppStartTest.await does.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.server.GameServer;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

/** The daily challenge from the main menu, once synced: the month's map, and its open day's wheel. */
@RunWith(RobolectricTestRunner.class)
public class DailyChallengeMapLevelsFragmentTest {

    @After
    public void stopServer() {
        GameServer.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theOpenDayOfTheMapStartsTheWheel() throws Exception {
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStartTest.awaitMainMenu(activity);
        // Waits for the button to exist and to be enabled, since a tap on a disabled button does
        // nothing.
        await(() -> activity.findViewById(R.id.main_btnDailyChallenge_ivBackground) != null && activity.findViewById(R.id.main_btnDailyChallenge_ivBackground).isEnabled());

        activity.findViewById(R.id.main_btnDailyChallenge_ivBackground).performClick();
        // Day buttons are tagged with "lvlID:" and the day number, for example "lvlID:5" for day
        // 5.
        String openDay = "lvlID:" + SoodexApp.getDailyChallengeMgr().getUnlockedDay();
        await(() -> {
            ViewGroup levels = activity.findViewById(R.id.MapLevels_flLevelContainer);
            // The container alone is not enough; the wait goes on until the button for that day is
            // inside it.
            return levels != null && levels.findViewWithTag(openDay) != null;
        });
        // The level buttons are laid anew over the map image, which stays.
        assertNotNull(activity.findViewById(R.id.MapLevels_ivBackgroundImage));

        View day = ((ViewGroup) activity.findViewById(R.id.MapLevels_flLevelContainer)).findViewWithTag(openDay);
        day.performClick();
        // A single idle lets the dialog transaction finish before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_DCWD"));
    }
}
