/*
 * Drives the e-mail sign-in through MainActivity under Robolectric, with GameServer started before
 * and stopped after every test on the port of the URL_SOODEX_SERVICE string. The helpers build on
 * each other: tap clicks a view found by view and runs the main looper's queued work, submitEmail
 * walks from the main menu to the sent address, and signIn also types the six-character saved code
 * and waits through idleUntil until the saved step reads CONFIRM. One test checks the
 * invalid-address message. The other signs in, confirms the yes/no dialog raised by a second mail
 * sign-in, restarts the activity, signs in again and expects the same player index.
 */
package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.server.GameServer;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.function.BooleanSupplier;

/** The e-mail sign-in as a user goes through it from Settings, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SDX_LoginTest {

    /**
     * One field per code character, in order: signIn puts character i of SDX_Login.getSavedCode
     * into field i, so a saved code shorter than six characters makes substring throw.
     */
    private static final int[] CODE_FIELDS = {R.id.sdxLogin_etCode_1, R.id.sdxLogin_etCode_2, R.id.sdxLogin_etCode_3,
            R.id.sdxLogin_etCode_4, R.id.sdxLogin_etCode_5, R.id.sdxLogin_etCode_6};

    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Taking the port from the service URL resource makes the app's own requests reach this
        // server; URI.getPort gives -1 when the URL names no port.
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());
    }

    @After
    public void stopServer() {
        GameServer.stop();
    }

    /** Starts MainActivity, as Android does on a start or a restart, and waits for the main menu. */
    private void startAtMainMenu() throws InterruptedException {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // when awaitMainMenu polls. A later call replaces the activity field, and view and tap
        // then act on the new instance.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppStartTest.awaitMainMenu(activity);
    }

    private void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 15 seconds, running the main looper's due tasks between 20 ms sleeps so
        // that results posted from other threads get delivered. The final assert fails the test if
        // the condition never held within that time.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The view of the fragment of that tag, or of the activity for a null tag. */
    private View view(String tag, int id) {
        // findFragmentByTag gives null for a tag with no fragment, which ends in a
        // NullPointerException here, and requireView throws IllegalStateException when the
        // fragment has no view, so a step that did not open fails at the lookup.
        return tag == null ? activity.findViewById(id) : activity.getSupportFragmentManager().findFragmentByTag(tag).requireView().findViewById(id);
    }

    private void tap(String tag, int id) {
        view(tag, id).performClick();
        // Idling straight after the click runs what the click posted, such as a fragment
        // transaction, before the next lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings, e-mail account, Start, then the e-mail and Send code. */
    private void submitEmail(String email) {
        tap(null, R.id.main_btnOptions);
        tap("css.g_SGD", R.id.setupGame_btnMailSignIn);
        tap("css.g_sdxL", R.id.sdxLogin_tvBtnNext);
        ((EditText) view("css.g_sdxL", R.id.sdxLogin_etEmail)).setText(email);
        // The second Next submits the typed address; any server answer arrives later, so callers
        // wait with idleUntil rather than asserting at once.
        tap("css.g_sdxL", R.id.sdxLogin_tvBtnNext);
    }

    /** Signs in up to the confirm step, with the code the login saved (the stand-in mails none). */
    private void signIn(String email) throws InterruptedException {
        submitEmail(email);
        // The code group only shows after the submitted address has been answered, hence a timed
        // wait instead of a single idle.
        idleUntil(() -> view("css.g_sdxL", R.id.sdxLogin_groupCode).isShown());
        for (int i = 0; i < CODE_FIELDS.length; i++) {
            ((EditText) view("css.g_sdxL", CODE_FIELDS[i])).setText(SDX_Login.getSavedCode().substring(i, i + 1));
        }
        // No button is tapped after the characters are typed, so the wait relies on the login
        // reacting to the entered code and saving CONFIRM under css.g_sdxL_001.
        idleUntil(() -> "CONFIRM".equals(SoodexApp.getSpMgr().getString("css.g_sdxL_001", null)));
    }

    @Test
    public void anInvalidEmailShowsItsMessage() throws Exception {
        startAtMainMenu();

        // The assertions follow the taps with no wait, so the invalid-address message must come
        // from a check made before any server round trip.
        submitEmail("player@");

        TextView message = (TextView) view("css.g_sdxL", R.id.sdxLogin_tvMessage);
        assertTrue(message.isShown());
        assertEquals(activity.getString(R.string.SDX_login_statusInvalidEmail), message.getText().toString());
    }

    @Test
    public void signingInAgainWithTheSameEmailLoadsTheSamePlayer() throws Exception {
        startAtMainMenu();
        signIn("returning.player@example.com");
        // The new-nickname button and then Next finish this first sign-in; a positive player index
        // is taken as proof that it went through.
        tap("css.g_sdxL", R.id.sdxLogin_tvBtnNewNickname);
        tap("css.g_sdxL", R.id.sdxLogin_tvBtnNext);
        idleUntil(() -> UserMgr.getPlayerIndex() > 0);
        int playerIndex = UserMgr.getPlayerIndex();

        tap(null, R.id.main_btnOptions);
        tap("css.g_SGD", R.id.setupGame_btnMailSignIn);
        // With a sign-in already done, the mail sign-in button opens the yes/no dialog css.g_YND,
        // and the test answers yes before starting MainActivity afresh.
        tap("css.g_YND", R.id.dial_yes_no_tvBtnYes);
        startAtMainMenu();
        signIn("returning.player@example.com");
        // For an address that already has a player, the confirm step shows the load title.
        assertEquals(activity.getString(R.string.SDX_login_s5_title_load), ((TextView) view("css.g_sdxL", R.id.sdxLogin_tvTitle)).getText().toString());

        tap("css.g_sdxL", R.id.sdxLogin_tvBtnNext);
        // Next on the load step and then a restart must leave the same index that the first
        // sign-in gave.
        startAtMainMenu();
        idleUntil(() -> UserMgr.getPlayerIndex() > 0);
        assertEquals(playerIndex, UserMgr.getPlayerIndex());
    }
}
