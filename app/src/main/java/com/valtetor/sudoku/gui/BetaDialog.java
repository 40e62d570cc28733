/*
 * Shows the beta version string held in a static field and closes on its button. setBetaVersion
 * stores the value for every later dialog, so it must run before a dialog's view is created for
 * the text to appear there.
 */
package com.valtetor.sudoku.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

/**
 * Tells a beta tester which beta version this build belongs to. The version comes from remote
 * config through setBetaVersion.
 */
public class BetaDialog extends SDX_DialogFragment
{
    /**
     * Prefixed with "v", e.g. "v2.1". Null until remote config marks this build as a beta.
     */
    private static String betaVersion;

    public static void setBetaVersion(String version)
    {
        // Static, so the value outlives any one dialog and is shared by all of them.
        betaVersion = version;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        return inflater.inflate(R.layout.dialog_beta, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((TextView_Soodex) view.findViewById(R.id.beta_tvVersion)).setText(betaVersion);
        view.findViewById(R.id.beta_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });
    }
}
