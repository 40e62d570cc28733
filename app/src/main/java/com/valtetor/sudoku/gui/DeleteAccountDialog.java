/*
 * Confirms account deletion behind a small sum challenge. onViewCreated first picks two random
 * operands from 1 to 4 and shows the sum text, then wires the listeners. Moving the seek bar
 * updates the entered value and the text. The delete button is disabled while the thumb is dragged
 * and enabled only if the bar is released on the correct sum. Delete dismisses the dialog and then
 * asks MainActivity to delete the account.
 */
package com.valtetor.sudoku.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.LanguageMgr;
import com.valtetor.sudoku2.R;

import java.util.Random;

public class DeleteAccountDialog extends SDX_DialogFragment {
    private View rootView;

    /**
     * The entered value follows the seek bar; the expected value is operandA plus operandB.
     */
    private int enteredValue = 0;
    private int expectedValue = 0;
    private int operandA = 0;
    private int operandB = 0;


    private void setupListeners() {
        getView().findViewById(R.id.dial_delete_account_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                dismiss();
            }
        });
        getView().findViewById(R.id.dial_delete_account_tvBtnDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();
                // The dialog is dismissed first, and then the activity is asked to delete the
                // account.
                dismiss();

                ((MainActivity) getActivity()).deleteAccount();
            }
        });
        getView().findViewById(R.id.dial_delete_account_tvNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoodexApp.getSoundMgr().playClickSound();

                String helpLink = getString(R.string.DA_linkPlayGamesHelp);
                // The language code from LanguageMgr is appended to the end of the help link.
                helpLink = helpLink.concat(LanguageMgr.getLanguageCode(getActivity()));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpLink));
                startActivity(intent);
            }
        });
        ((SeekBar) rootView.findViewById(R.id.dial_delete_account_sbResult)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                enteredValue = progress;
                // The text updates on every change, but the delete button is only re-evaluated
                // when the drag ends.
                updateOperationText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Disabling on touch start means a value that was correct earlier cannot be used
                // partway through a new drag.
                rootView.findViewById(R.id.dial_delete_account_tvBtnDelete).setEnabled(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (enteredValue == expectedValue) {
                    rootView.findViewById(R.id.dial_delete_account_tvBtnDelete).setEnabled(true);
                } else {
                    rootView.findViewById(R.id.dial_delete_account_tvBtnDelete).setEnabled(false);
                }
            }
        });
    }

    /****************************************************
     * DELETE Action CHALLENGE
     ****************************************************/
    //args: A, B, C  -  A + B = ?
    private void updateOperationText() {
        ((TextView_Soodex) rootView.findViewById(R.id.dial_delete_account_tvOperation)).setText(
                String.format(
                        getString(R.string.DA_operation),
                        operandA,
                        operandB,
                        enteredValue
                )
        );
    }

    public void generateChallenge() {
        try {
            // nextInt(4) + 1 yields 1 to 4, so the sum lies between 2 and 8; for example, 3 and 4
            // require the bar to be set to 7.
            operandA = new Random().nextInt(4) + 1;
            operandB = new Random().nextInt(4) + 1;

            expectedValue = operandA + operandB;

            updateOperationText();
        } catch (Exception ex) {
            SoodexApp.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());

        rootView = inflater.inflate(R.layout.dialog_delete_account, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The challenge is generated before the listeners are wired, so the first seek bar
        // callback already has an expected value to compare against.
        generateChallenge();

        setupListeners();
    }
}
