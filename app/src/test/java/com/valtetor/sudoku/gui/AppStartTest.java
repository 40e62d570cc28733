package com.valtetor.sudoku.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.valtetor.sudoku.server.GameServer;
import com.valtetor.sudoku2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/**
 * The app as Android starts it from the manifest, on a first run: splash, consent through the
 * billing connection and the consent form, then the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void stopServer() {
        GameServer.stop();
    }

    @Test
    public void firstRunReachesTheMainMenu() throws Exception {
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (activity.findViewById(R.id.main_btnPlay) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View play = activity.findViewById(R.id.main_btnPlay);
        assertNotNull("the main menu was not reached", play);
        assertTrue(play.isShown());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("css.g.MF"));
    }
}
