/*
 * Runs MainActivity's web-service tasks against GameServer and reads their outcome through
 * RecordingMainActivity, which stores each onTaskResult call by fragment tag before passing it on.
 * Each test first builds the activity and waits for the main menu. The server is started only
 * inside a test, so the last test can run a task while nothing listens, and tearDown always stops
 * it. awaitResult polls the stored results while idling the main looper. The expected task codes
 * are 100 for a handshake, 500 for a user sync, 1200 with server result 70 for a bad address, and
 * -4 with the server down.
 */
package com.valtetor.sudoku.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.AppStartTest;
import com.valtetor.sudoku.gui.MainActivity;
import com.valtetor.sudoku.gui.SetupGameDialog;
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
import java.util.HashMap;
import java.util.Map;

/** The web-service tasks as MainActivity runs them, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTasksTest {

    /** MainActivity that also keeps what each task reported, by tag: {taskResult, serverResult}. */
    public static class RecordingMainActivity extends MainActivity {
        /**
         * Keyed by fragment tag, so a later result from the same task replaces the earlier one and
         * the tests only see the latest.
         */
        final Map<String, int[]> results = new HashMap<>();

        @Override
        public void onTaskResult(int taskResult, int serverResult, String fragmentName) {
            // The result is stored first, then super runs the activity's normal handling, so the
            // tests see the same behaviour as an unextended MainActivity.
            results.put(fragmentName, new int[]{taskResult, serverResult});
            super.onTaskResult(taskResult, serverResult, fragmentName);
        }
    }

    private RecordingMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Building the subclass through Robolectric makes it the activity the tasks report back
        // to.
        activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        AppStartTest.awaitMainMenu(activity);
    }

    @After
    public void tearDown() {
        GameServer.stop();
    }

    private void startServer() throws Exception {
        // The same port as the service URL resource, so the tasks' requests reach this server.
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());
    }

    private int[] awaitResult(String tag) throws InterruptedException {
        // Waits up to 15 seconds in 10 ms steps. The extra idle after the loop runs what
        // onTaskResult posted, and the message names the tag that never reported.
        long end = System.currentTimeMillis() + 15000;
        while (!activity.results.containsKey(tag) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no result from " + tag, activity.results.containsKey(tag));
        return activity.results.get(tag);
    }

    @Test
    public void handshakeReports100AndSavesTheServersTime() throws Exception {
        startServer();
        long before = System.currentTimeMillis();

        // startHandshake returns before any answer; awaitResult is what lets the answer be
        // delivered.
        activity.startHandshake();

        assertEquals(100, awaitResult("css.t_WSHS")[0]);
        // A saved sync time no earlier than the time read before the call shows that this
        // handshake set it.
        assertTrue(SoodexApp.getLastSyncTime() >= before);
        // Once the task has reported, its fragment css.t_WSHS must be gone.
        assertFalse(activity.hasFragment("css.t_WSHS"));
    }

    @Test
    public void userSyncFromSettingsGivesAPlayerIndexAndShowsItsTime() throws Exception {
        startServer();
        // An account id is stored first, so the resync runs as it would for an account that has
        // signed in by e-mail.
        UserMgr.storeEncryptedAid("player@example.com");
        activity.showDialogFragment(new SetupGameDialog(), "css.g_SGD", false);
        shadowOf(Looper.getMainLooper()).idle();
        View settings = activity.getSupportFragmentManager().findFragmentByTag("css.g_SGD").requireView();

        settings.findViewById(R.id.setupGame_btnResync).performClick();

        assertEquals(500, awaitResult("css.t_WSSU")[0]);
        assertTrue(UserMgr.getPlayerIndex() > 0);
        // The resync timestamp label must be filled once the sync has reported.
        assertNotEquals("", ((TextView) settings.findViewById(R.id.setupGame_tvResyncTimestamp)).getText().toString());
    }

    @Test
    public void emailStepsRejectAnInvalidAddressAndOfferANewAccount() throws Exception {
        startServer();
        // The address and the code are written under the login's preference keys instead of being
        // typed, so verifyMail works with not-an-address.
        SoodexApp.getSpMgr().putString("css.g_sdxL_002", "not-an-address");
        SoodexApp.getSpMgr().putString("css.g_sdxL_003", "123456");
        activity.verifyMail();
        assertEquals(1200, awaitResult("css.t_WSVM")[0]);
        // The second element holds the server's own result, 70 for this address.
        assertEquals(70, activity.results.get("css.t_WSVM")[1]);

        SoodexApp.getSpMgr().putString("css.g_sdxL_002", "new.player@example.com");
        activity.verifyAccount();
        // An address with no account gives server result 0, and the step saved under
        // css.g_sdxL_006 then reads CREATE.
        assertEquals(0, awaitResult("css.t_WSVA")[1]);
        assertEquals("CREATE", SoodexApp.getSpMgr().getString("css.g_sdxL_006", null));
    }

    @Test
    public void withTheServerDownATaskReportsItsFailureAndTheAppGoesOn() throws Exception {
        // No server is started in this test, so the handshake's connection fails.
        long lastSync = SoodexApp.getLastSyncTime();

        activity.startHandshake();

        assertEquals(-4, awaitResult("css.t_WSHS")[0]);
        // The failed handshake must leave the sync time unchanged, keep the activity running and
        // still remove the task fragment.
        assertEquals(lastSync, SoodexApp.getLastSyncTime());
        assertFalse(activity.isFinishing());
        assertFalse(activity.hasFragment("css.t_WSHS"));

        // Starting the server only now shows that a task still works after an earlier failure.
        startServer();
        UserMgr.storeEncryptedAid("player@example.com");
        activity.syncUser();
        assertEquals(500, awaitResult("css.t_WSSU")[0]);
    }
}
