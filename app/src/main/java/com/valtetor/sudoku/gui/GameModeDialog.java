package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.GameModeMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

/**
 * Lets the user pick map mode (0) or a classic difficulty from 1 to 5, saved under "sp_dg001".
 * Master (5) is kept only when the user has reached the max tier. The host Activity must implement
 * GameModeDialogCallbacks.
 */
public class GameModeDialog extends SDX_DialogFragment {

    /** The calling activity as a callbacks interface */
    private GameModeDialogCallbacks callbacks;

    /** Ref to the calling context */
    private Context context;

    /** Flag that indicates if the user has reached the max tier */
    private boolean masterUnlocked = false;

    /** Ref to the dialog's root view */
    private View rootView;



    /** Binds the various buttons and applies logic for when they are clicked */
    private void bindListeners() {

        //The close button
        rootView.findViewById(R.id.dialogGameMode_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoodexApp.getSoundMgr().playClickSound();
                dismiss();
            }
        });


        //The Map mode button
        rootView.findViewById(R.id.dialogGameMode_ivBtnModeMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoodexApp.getSoundMgr().playClickSound();
                // Mode 0 is saved, but the classic difficulty is left unchanged.
                selectMode(0);
            }
        });


        //The Classic mode button
        rootView.findViewById(R.id.dialogGameMode_ivBtnModeClassic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoodexApp.getSoundMgr().playClickSound();
                // Uses the value from GameModeMgr.getSavedGameMode instead of a fixed difficulty.
                selectMode(GameModeMgr.getSavedGameMode());
            }
        });


        //The seekbar for difficulty in Classic mode
        ((SeekBar) rootView.findViewById(R.id.dialogGameMode_sbDifficultySelector)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Slider position p maps to mode p + 1, so 0 is Easy and 4 is Master. Changes are
            // ignored while map mode is active. A rejected mode steps the slider back by one,
            // which calls this listener again with the lower value.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                //If we're already in classic mode
                if (GameModeMgr.getGameMode() > 0) {

                    //Select a mode
                    if (selectMode(progress + 1))
                        SoodexApp.getSoundMgr().playClickSound();
                        //If the request was not accepted
                    else
                        seekBar.setProgress(progress - 1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    } //End of bindListeners()


    /** Selects the game mode/difficulty specified and persists it (for classic modes) */
    private boolean selectMode(int selectedGameMode) {

        // Invalid modes are neither saved nor applied. The view is still redrawn either way, so
        // the controls match the stored state.
        boolean reqAccepted = false;

        //If the mode selected exists
        if (GameModeMgr.isValidDifficulty(selectedGameMode)) {

            //Save the mode as defined
            SoodexApp.getSpMgr().putInt("sp_dg001", selectedGameMode);

            //If this is a classic mode, then update the selected difficulty
            if (selectedGameMode > 0)
                GameModeMgr.setDifficulty(selectedGameMode);

            //Indicate that the request was accepted
            reqAccepted = true;
        }


        //Update the view
        updateView();

        //Return the flag
        return reqAccepted;

    } //End of selectMode()


    /** Updates the view to show the mode that is selected */
    private void updateView() {

        //Get the mode to show
        int gameMode = GameModeMgr.getGameMode();

        //If the map mode is selected
        if (gameMode == 0) {

            //Update the map button to look like it's pressed and the classic button to look as if it's not
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeMap).setBackgroundResource(R.drawable.btn_common);
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeClassic).setBackgroundResource(R.drawable.btn_common_inv);

            //Show the description for the map mode and hide the difficulty selector options
            rootView.findViewById(R.id.dialogGameMode_tvDifficultyMapDescription).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dialogGameMode_groupDifficultyClassic).setVisibility(View.INVISIBLE);
        }

        //If a classic mode is selected
        else { //If we have classic mode or higher

            //Update the map button to look like it's not pressed and the classic button to look as if it's pressed
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeMap).setBackgroundResource(R.drawable.btn_common_inv);
            rootView.findViewById(R.id.dialogGameMode_ivBtnModeClassic).setBackgroundResource(R.drawable.btn_common);

            //Hide the description for the map mode and show the difficulty selector options
            rootView.findViewById(R.id.dialogGameMode_tvDifficultyMapDescription).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.dialogGameMode_groupDifficultyClassic).setVisibility(View.VISIBLE);

            //Set the current value of the difficulty slider to the current selected mode
            SeekBar seekBar = (SeekBar) rootView.findViewById(R.id.dialogGameMode_sbDifficultySelector);
            // The inverse of the slider mapping: mode 3 puts the thumb at 2. On first display,
            // listeners are not bound yet, so this does not re-enter selectMode. Later, a changed
            // value here fires onProgressChanged.
            seekBar.setProgress(gameMode - 1);

            //Update the classic text depending on the value this represents
            switch(gameMode) {

                case 1: {
                    ((TextView_Soodex) rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_easy);
                    break;
                }

                case 2: {
                    ((TextView_Soodex) rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_normal);
                    break;
                }

                case 3: {
                    ((TextView_Soodex) rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_hard);
                    break;
                }

                case 4: {
                    ((TextView_Soodex) rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_veryHard);
                    break;
                }

                case 5: {
                    ((TextView_Soodex) rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicSelected)).setText(R.string.GM_master);
                    break;
                }

                // Any other value leaves the previous label text.
                default: break;
            }
        }


        //Show or hide the locked label depending on the mode and the unlock flag
        if (gameMode == 0) {

            //If Classic mode is unlocked
            if (masterUnlocked)
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.GONE);
                //Otherwise (if the player has not reached the max tier)
            else
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.INVISIBLE);
        }
        //If map mode is not selected
        else {

            //If Classic mode is unlocked
            if (masterUnlocked)
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.GONE);
                //Otherwise
            else
                rootView.findViewById(R.id.dialogGameMode_tvDifficultyClassicLocked).setVisibility(View.VISIBLE);
        }


        //If Master is selected while still locked, fall back to Very Hard
        if ((gameMode == 5) && (!masterUnlocked)) {

            // The locked label above is GONE once unlocked. When locked, it is INVISIBLE in map
            // mode, so it keeps its space, and VISIBLE otherwise. selectMode(4) saves Very Hard
            // and calls updateView again, which redraws with the fallback.
            selectMode(4);
        }


    } //End of updateView()


    /** Called to attach the dialog to the current context */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Verify that the context can back up its callback interface
        try {
            this.context = context;
            // Attaching to a context that does not implement GameModeDialogCallbacks throws
            // immediately.
            callbacks = (GameModeDialog.GameModeDialogCallbacks) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement GameDifficultyDialogCallbacks");
        }
    }



    /** Called to create the dialog view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SoodexApp.recordCrashMessage(getClass().getSimpleName());

        //Retrieve the view and return it
        rootView = inflater.inflate(R.layout.dialog_game_mode, container, false);
        // rootView is set only here, and updateView and bindListeners both depend on it.
        return rootView;
    }


    /** Called when the dialog is dismissed */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        //If a callback is currently setup, then use it to indicate that the dialog was dismissed
        if (callbacks != null) {
            // Sent on every dismissal, whichever way the dialog was closed.
            callbacks.onDismissed();
        }

        //Clean up the callbacks
        callbacks = null;
    }


    /** Called after the view has been created */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // masterUnlocked must be read before updateView, because the lock label and the Master
        // fallback depend on it. updateView runs before bindListeners so that its initial
        // setProgress does not trigger the slider listener.
        super.onViewCreated(view, savedInstanceState);

        //Find out if the user has reached the max tier
        masterUnlocked = UserMgr.isMaxTier();

        //Update the view to show the current selected mode and information about the other modes
        updateView();

        //Bind the various buttons
        bindListeners();
    }


    /** Allows the calling activity to keep track of what happens with this widget */
    public interface GameModeDialogCallbacks {

        /** Called when this dialog is dismissed */
        void onDismissed();
    }


}
