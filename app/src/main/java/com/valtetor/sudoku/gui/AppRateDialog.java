/*
 * Shows the rating request after a won game and stores the player's answer in shared preferences.
 * isRateDialogDue reads two keys: a boolean set once the player has rated or refused, and the win
 * count at which the next request is due, 5 by default. The three buttons each set action and then
 * dismiss. onDismiss stores the answer and passes it to the host activity's callbacks, so every
 * way of closing the dialog goes through the same path.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserStatsMgr;
import com.valtetor.sudoku2.R;

/**
 * Asks the player to rate the game after a won game. It is due from the 5th won game on, and
 * "later" asks again 5 wins after that; rating or refusing ends the asking. The host activity must
 * implement AppRaterDialogCallbacks.
 */
public class AppRateDialog extends SDX_DialogFragment
{
    public interface AppRaterDialogCallbacks
    {
        /**
         * 0 later (also closing without a choice), 1 rate, 2 never.
         */
        public void onDialogAction(int action);
    }

    private static final int WINS_BETWEEN_REQUESTS = 5;

    private AppRaterDialogCallbacks callbacks;

    /**
     * Starts at 0, so a dialog closed by back or by an outside touch counts as "later".
     */
    private int action = 0;

    /**
     * True when the player has neither rated nor refused and has won enough games since the last
     * request.
     */
    public static boolean isRateDialogDue(Context context)
    {
        return !SoodexApp.initSpMgr(context).getBoolean("css.g_ARD_001", false)
                && UserStatsMgr.getWinCount(-1) >= SoodexApp.initSpMgr(context).getInt("css.g_ARD_002", WINS_BETWEEN_REQUESTS);
    }

    /**
     * Shows the dialog when it is due; returns whether it was shown.
     */
    public static boolean showIfNeeded(FragmentActivity activity)
    {
        // The tag check stops a second copy from being shown while one is already held by the
        // fragment manager.
        if (!isRateDialogDue(activity) || activity.getSupportFragmentManager().findFragmentByTag("css.g_ARD") != null)
        {
            return false;
        }
        new AppRateDialog().show(activity.getSupportFragmentManager(), "css.g_ARD");
        return true;
    }

    private void setupButtons(View view)
    {
        ((TextView) view.findViewById(R.id.appRate_btnYes)).setText(R.string.AR_yes);
        view.findViewById(R.id.appRate_btnYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                action = 1;
                // The store opens before dismiss, so onDismiss sees action 1 and stops further
                // requests.
                openStore();
                dismiss();
            }
        });

        view.findViewById(R.id.appRate_btnLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                action = 0;
                dismiss();
            }
        });

        view.findViewById(R.id.appRate_btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                action = 2;
                dismiss();
            }
        });
    }

    private void openStore()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackage()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            startActivity(intent);
        }
        catch (Exception e)
        {
            // Without a store app the store's web page is opened instead.
            try
            {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackage()));
                startActivity(intent);
            }
            catch (Exception e2)
            {
                // If neither the store app nor the web page opens, the failure is only logged and
                // the dialog still closes.
                SoodexApp.logException(e2);
            }
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // A host without the interface fails here at attach time, with its name in the
            // message, rather than later at dismiss.
            callbacks = (AppRaterDialogCallbacks) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement AppRaterDialogCallbacks");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        return inflater.inflate(R.layout.dialog_app_rate, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setupButtons(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // "Later" moves the next request 5 wins ahead: with 7 wins now, the dialog is due again at
        // 12. Rating or refusing sets the flag that makes isRateDialogDue return false from then
        // on.
        if (action == 0)
        {
            SoodexApp.getSpMgr().putInt("css.g_ARD_002", UserStatsMgr.getWinCount(-1) + WINS_BETWEEN_REQUESTS);
        }
        else
        {
            SoodexApp.getSpMgr().putBoolean("css.g_ARD_001", true);
        }

        if (callbacks != null)
        {
            callbacks.onDialogAction(action);
        }
    }
}
