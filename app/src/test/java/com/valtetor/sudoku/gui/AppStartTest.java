/*
 * Robolectric tests drive the app's MainActivity through real clicks and key events: the first
 * launch and a relaunch, a language change, the exit prompt, leaderboards and a tutorial replay.
 * Most tests begin with startAtMainMenu, which starts GameServer and then waits in awaitMainMenu;
 * that wait goes through await, which steps the paused main looper until a condition holds. Tests
 * run in name order, so the two tests beginning with "a" run before the rest, and aFirstStart
 * comes before aLanguage. Static state in SoodexApp, TutorialMgr and GameServer persists between
 * tests in the same JVM.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku.server.GameServer;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The app as Android starts it from the manifest: on a first run the splash, the app's consent
 * dialog (the consent service can't be reached), then the main menu; and a language chosen in the
 * settings, and what a new user taps there.
 * The first start comes first: the app keeps its consent in a static field for the process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStartTest {

    /**
     * JUnit runs this even when a test fails, so a started server never carries into the next
     * test.
     */
    @After
    public void stopServer() {
        GameServer.stop();
    }

    /** Starts the app with the game-server stand-in and waits until the main menu shows. */
    public static MainActivity startAtMainMenu() throws Exception {
        // The server listens on the port taken from the service URL resource; a URL without an
        // explicit port gives -1 here.
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());
        // setup() takes the activity through create, start, resume and visible, as a launch from
        // the manifest would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitMainMenu(activity);
        return activity;
    }

    /**
     * Polls the condition, each round running main-looper tasks due within 20 ms of fake time and
     * then sleeping 20 ms of real time so other threads can progress. After 30 real seconds it
     * simply returns, so the caller must assert the outcome itself.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle runs whatever the last step posted, so views are settled before the caller
        // inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the main menu of a started MainActivity; when the consent dialog asks, answers it
     * as a user does, with a tap on its Consent button. For every test that starts the app.
     */
    public static void awaitMainMenu(MainActivity activity) throws InterruptedException {
        await(() -> {
            // The lookup is repeated on every poll because the dialog can appear only after
            // several looper steps.
            Fragment consent = activity.getSupportFragmentManager().findFragmentByTag("css.g_CD");
            // getView() stays null until the fragment has created its view, so there is nothing to
            // click before then.
            if (consent != null && consent.getView() != null) {
                consent.getView().findViewById(R.id.consent_ivBtnConsent).performClick();
            }
            return activity.findViewById(R.id.main_btnPlay) != null;
        });
    }

    @Test
    public void aFirstStartAsksForConsentAndTheNextStartDoesNot() throws Exception {
        // The server is started here rather than through startAtMainMenu, whose wait would answer
        // the consent dialog before the test could check it.
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());

        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        // Waits only until the dialog fragment is attached; it is not answered yet.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g_CD") != null);
        DialogFragment consent = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("css.g_CD");
        assertNotNull("the consent dialog did not open", consent);
        assertTrue(consent.getDialog().isShowing());
        // The fragment tagged css.g_SF is still attached while the consent dialog shows.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_SF"));

        awaitMainMenu(activity);
        View play = activity.findViewById(R.id.main_btnPlay);
        assertNotNull("the main menu was not reached", play);
        assertTrue(play.isShown());
        // Tapping Consent removes the dialog fragment, not just hides it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("css.g_CD"));

        // The next start, in a new process: the stored answer holds, nothing asks again.
        first.pause().stop().destroy();
        // Clears the static state that would otherwise survive in this JVM. consentFlag is reached
        // by reflection because it is not public, so the relaunch cannot reuse the answer held in
        // memory.
        SoodexApp.setAppInitialized(false);
        Field consentFlag = SoodexApp.class.getDeclaredField("consentFlag");
        consentFlag.setAccessible(true);
        consentFlag.set(null, null);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Plain await is used, not awaitMainMenu, so a consent dialog would stay unanswered and
        // the assertion after the timeout would fail.
        await(() -> next.findViewById(R.id.main_btnPlay) != null);
        assertNotNull("the next start did not reach the main menu", next.findViewById(R.id.main_btnPlay));
        assertNull(next.getSupportFragmentManager().findFragmentByTag("css.g_CD"));
    }

    @Test
    public void aLanguageChosenInTheSettingsRestartsTheMainMenuInIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitMainMenu(controller.get());

        FragmentManager fragments = controller.get().getSupportFragmentManager();
        controller.get().findViewById(R.id.main_btnOptions).performClick();
        // idle() runs the posted fragment transaction so the settings fragment exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragments.findFragmentByTag("css.g_SGD").requireView().findViewById(R.id.setupGame_btnLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup active = fragments.findFragmentByTag("css.g_SLD").requireView().findViewById(R.id.setupLang_tblActiveLanguages);
        // Each row in the active-languages table carries its language code as its view tag.
        active.findViewWithTag("de").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing a language rebuilds the main menu, so the test waits for it again before
        // reading its views.
        awaitMainMenu(controller.get());

        Configuration german = new Configuration();
        german.setLocale(Locale.GERMAN);
        // The expected text comes from a German configuration of the same resource rather than a
        // literal. The next assertion makes sure it differs from the English text, so a menu left
        // in English cannot pass.
        String play = RuntimeEnvironment.getApplication().createConfigurationContext(german).getString(R.string.TU_option03Button);
        assertNotEquals("Play", play);
        assertEquals(play, ((TextView) controller.get().findViewById(R.id.main_btnPlay)).getText().toString());

        // The language list reads each language's description without switching the app's texts.
        controller.get().findViewById(R.id.main_btnOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment manager is fetched again because the menu was rebuilt after the language
        // change.
        fragments = controller.get().getSupportFragmentManager();
        fragments.findFragmentByTag("css.g_SGD").requireView().findViewById(R.id.setupGame_btnLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragments.findFragmentByTag("css.g_SLD"));
        assertEquals(play, controller.get().getString(R.string.TU_option03Button));
    }

    @Test
    public void backOnTheMainMenuAsksBeforeTheAppCloses() throws Exception {
        MainActivity activity = startAtMainMenu();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records every dialog shown, so this finds the exit dialog without knowing
        // how it was created.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue("the exit dialog did not open", exit != null && exit.isShowing());
        assertEquals(activity.getString(R.string.EXIT_title), ((TextView) exit.findViewById(R.id.dialog2b_tvTitle)).getText().toString());
        assertFalse("the app closed before the player answered", activity.isFinishing());
        // No idle follows the click, so finishing must happen inside the click handler itself.
        exit.findViewById(R.id.dialog2b_btn2).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leaderboardsWhileNotSignedInStartTheSignIn() throws Exception {
        MainActivity activity = startAtMainMenu();

        activity.findViewById(R.id.main_btnLeaderboards).performClick();
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("css.g_sdxL") != null);

        assertNotNull("the sign-in did not start", activity.getSupportFragmentManager().findFragmentByTag("css.g_sdxL"));
    }

    @Test
    public void replayingAFinishedTutorialOpensItsStart() throws Exception {
        MainActivity activity = startAtMainMenu();
        // The progress is set only after the menu shows.
        TutorialMgr.setTutorialProgress(8);

        activity.findViewById(R.id.main_btnOptions).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("css.g_SGD").getView().findViewById(R.id.setupGame_btnResetTutorials).performClick();
        // Robolectric records the started intent but does not launch it, so the test builds
        // TutorialActivity from that intent.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

        assertTrue(tutorial.findViewById(R.id.tutorial_tvBtnTutorial).isShown());
    }
}
