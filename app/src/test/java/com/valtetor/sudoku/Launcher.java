/*
 * Starts GameServer on the port of the app's service URL, builds MainActivity in Robolectric, then
 * advances the main looper in steps until start-up work settles. It walks the decor view and then
 * each showing DialogFragment's window, printing every visible non-empty text. It paints the
 * screen and the dialogs into one bitmap saved as target/start.png, then stops the server.
 */
package com.valtetor.sudoku;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.valtetor.sudoku.gui.MainActivity;
import com.valtetor.sudoku.server.GameServer;
import com.valtetor.sudoku2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

/**
 * The start (README): Robolectric creates SoodexApp and MainActivity from the manifest as Android
 * does, with the game-server stand-in running; once the first screen has settled it prints the
 * texts shown, then those of each dialog open over it (on a first start the consent dialog), and
 * writes a screenshot of them all. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // GameServer listens on the port taken from the app's own service URL string.
        GameServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL_SOODEX_SERVICE)).getPort());
        // setup() drives create, start and resume; visible() attaches the window so that the views
        // are laid out and can be drawn.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // 150 rounds of 100 ms move the main looper's clock 15 s ahead and fire delayed messages.
        // The 20 ms of real sleep per round, 3 s in all, gives work on other threads, such as the
        // tasks' thread pool, time to post back before the next round.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the decor view's size, so the window must already be laid out;
        // createBitmap throws for a width or height of 0.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // getDialog() is null for a DialogFragment that is not showing as a dialog, so those
            // are skipped.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                View dialog = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                System.out.println("dialog: " + fragment.getClass().getSimpleName());
                printTexts(dialog);
                // Each dialog is drawn at the canvas origin, over the screen, in the order the
                // fragment manager lists them.
                dialog.draw(canvas);
            }
        }
        // The relative path resolves against the working directory of the test run.
        File file = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        GameServer.stop();
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so a hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
