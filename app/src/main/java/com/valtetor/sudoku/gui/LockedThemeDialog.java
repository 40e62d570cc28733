/*
 * Tells the user that a theme is locked, shows the level that unlocks it and reports whether a
 * rewarded video is available. The watch-ad button is enabled only while the ad status is 2. The
 * status can be pushed through setAdStatus before or after the view exists. On dismissal the host
 * activity, which must implement LockedThemeDialogCallbacks, learns whether the user chose to
 * watch the ad.
 */
package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku2.R;

public class LockedThemeDialog extends SDX_DialogFragment
{
    /**
     * onDismissed gets true only when the dialog was closed through the watch-ad button; closing
     * it any other way reports false.
     */
    public interface LockedThemeDialogCallbacks
    {
        public void onDismissed(boolean watchedAd);
    }

    private LockedThemeDialogCallbacks callbacks;

    private View rootView;

    private boolean watchedAd = false;
    private int themeId = -1;
    /**
     * updateUi reads this as: 0 and 1 mean the video is loading, 2 means it is ready, and any
     * other value means no ad is available.
     */
    private int adStatus = 0;
    /**
     * Set by setAdStatus so that the value it pushed is not overwritten later from the arguments
     * or saved state.
     */
    private boolean adStatusSet = false;

    private void setupButtons()
    {
        rootView.findViewById(R.id.lockedTheme_btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });

        rootView.findViewById(R.id.lockedTheme_btnWatchAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                watchedAd = true;
                dismiss();
            }
        });
    }

    private void updateUi()
    {
        // Theme 6 hides the unlock-level row. Themes 2, 3 and 4 show unlock levels 25, 50 and 75.
        // Any other id leaves the row as the layout defines it.
        switch (themeId)
        {
            case 6:
                rootView.findViewById(R.id.lockedTheme_layUnlockLevel).setVisibility(View.GONE);
                break;
            case 2:
                ((TextView_Soodex) rootView.findViewById(R.id.lockedTheme_tvLevelNumber)).setText(String.format(getString(R.string.LT_unlock_level), 25));
                break;
            case 3:
                ((TextView_Soodex) rootView.findViewById(R.id.lockedTheme_tvLevelNumber)).setText(String.format(getString(R.string.LT_unlock_level), 50));
                break;
            case 4:
                ((TextView_Soodex) rootView.findViewById(R.id.lockedTheme_tvLevelNumber)).setText(String.format(getString(R.string.LT_unlock_level), 75));
                break;
        }

        View btnWatchAd = rootView.findViewById(R.id.lockedTheme_btnWatchAd);
        TextView_Soodex tvAdStatus = rootView.findViewById(R.id.lockedTheme_tvAdStatus);

        switch (adStatus)
        {
            case 0:
            case 1:
                btnWatchAd.setEnabled(false);
                tvAdStatus.setText(R.string.GO_loadingVideo);
                break;
            case 2:
                btnWatchAd.setEnabled(true);
                tvAdStatus.setText(R.string.AR_yes);
                break;
            default:
                btnWatchAd.setEnabled(false);
                tvAdStatus.setText(R.string.errmsg_rewarded_noAds);
                break;
        }
    }

    /**
     * If no view exists yet, the status is only stored and is applied by updateUi in
     * onViewCreated. Once the view exists, the UI refreshes immediately.
     */
    public void setAdStatus(int status)
    {
        this.adStatus = status;
        this.adStatusSet = true;

        if(rootView != null)
        {
            updateUi();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The host context must implement the callbacks interface; otherwise a
            // ClassCastException is rethrown while the fragment attaches.
            callbacks = (LockedThemeDialogCallbacks) context;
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
        rootView = inflater.inflate(R.layout.dialog_locked_theme, container, false);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if(callbacks != null)
        {
            callbacks.onDismissed(watchedAd);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the theme id and the current ad status so that onViewCreated can restore them
        // after recreation.
        outState.putInt("themeID", themeId);
        outState.putInt("adStatus", adStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // First creation reads the arguments. Recreation reads the saved state, which holds the
        // last status stored by setAdStatus. A status already stored by setAdStatus is kept.
        if(savedInstanceState == null)
        {
            themeId = getArguments().getInt("themeID");
            if(!adStatusSet)
            {
                adStatus = getArguments().getInt("adStatus");
            }
        }
        else
        {
            themeId = savedInstanceState.getInt("themeID");
            if(!adStatusSet)
            {
                adStatus = savedInstanceState.getInt("adStatus");
            }
        }

        setupButtons();
        updateUi();
    }
}
