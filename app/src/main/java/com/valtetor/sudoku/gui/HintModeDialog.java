package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.TutorialMgr;
import com.valtetor.sudoku2.R;

/**
 * Tutorial for tap and long press. The tap reveals the long-press step, the long press reveals OK,
 * and OK sets setup value 2. Any dismissal reports HINT_MODE closed through
 * TutorialDialog_Callbacks, but only OK changes the setup value.
 */
public class HintModeDialog extends SDX_DialogFragment {


    /** The calling activity as a callbacks interface */
    private TutorialDialog.TutorialDialog_Callbacks callbacks;



    /** Binds the various buttons and applies logic for when they are clicked */
    private void bindListeners() {

        //The click button of the dialog
        getView().findViewById(R.id.dial_hint_mode_ivBtnClick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoodexApp.getSoundMgr().playClickSound();

                //Display the description
                final TextView_Soodex tvDescription = (TextView_Soodex) getView().findViewById(R.id.dial_hint_mode_tvDescriptionClick);

                //Slide the text label into view
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_right_in2);
                // Text and colour change when the slide starts, so the new text is what slides in.
                // The long-press section appears only once the slide ends.
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                        //Update the description to reflect that the click was a success
                        tvDescription.setTextColor(getResources().getColor(R.color.sdx_text_common_light, null));
                        tvDescription.setText(getString(R.string.DHM_descriptionClick2));
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        //Show the long press section
                        if (getView().findViewById(R.id.dial_hint_mode_layLongPress) != null)
                            getView().findViewById(R.id.dial_hint_mode_layLongPress).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                // Overrides the duration from the animation resource, so the next step appears 800
                // ms after the tap.
                animation.setDuration(800);
                tvDescription.startAnimation(animation);
            }
        });


        //The long press button of the dialog
        getView().findViewById(R.id.dial_hint_mode_ivBtnLongPress).setOnLongClickListener(new View.OnLongClickListener() {

            // Returning true consumes the long press, so it is not also delivered as a click.
            @Override
            public boolean onLongClick(View v) {

                SoodexApp.getSoundMgr().playClickSound();

                //Display the description
                final TextView_Soodex tvDescription = (TextView_Soodex) getView().findViewById(R.id.dial_hint_mode_tvDescriptionLongPress);

                //Slide the text label into view
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.ani_right_in2);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                        //Update the description to reflect that the long press was a success
                        tvDescription.setTextColor(getResources().getColor(R.color.sdx_text_common_light, null));
                        tvDescription.setText(getString(R.string.DHM_descriptionLongPress2));
                    }

                    // The well-done part and OK appear only after this slide ends.
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        //Show the "Well done!" part
                        if (getView().findViewById(R.id.dial_hint_mode_layBtnOK) != null) {
                            getView().findViewById(R.id.dial_hint_mode_layWellDone).setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.dial_hint_mode_layBtnOK).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });

                animation.setDuration(800);
                tvDescription.startAnimation(animation);

                //Return indicating that the longPress HAS been consumed
                return true;
            }
        });


        //The OK button of the dialog
        getView().findViewById(R.id.dial_hint_mode_tvBtnOK).setOnClickListener(new View.OnClickListener() {
            // Setup value 2 is written only here. Closing the dialog any other way leaves the
            // setup value unchanged.
            @Override
            public void onClick(View v) {

                //Play a sound
                SoodexApp.getSoundMgr().playClickSound();

                //Update the hint mode
                GameSetupMgr.setHintMode(2);

                //Dismiss the dialog
                dismiss();
            }
        });

    } //End of bindListeners()



    /** Called to attach the dialog to the current context */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Verify that the context can back up its callback interface
        try {
            // Attaching to a context that does not implement TutorialDialog_Callbacks throws
            // immediately.
            callbacks = (TutorialDialog.TutorialDialog_Callbacks) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TutorialDialog_Callbacks");
        }
    }



    /** Called to create the dialog view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SoodexApp.recordCrashMessage(getClass().getSimpleName());

        //Retrieve the dialog view and return it
        View view = inflater.inflate(R.layout.dialog_hint_mode, container, false);
        return view;
    }


    /** Called when the dialog is dismissed */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports the tutorial as closed on every dismissal, then drops the reference so it is
        // reported only once.
        super.onDismiss(dialog);

        //If a callback is defined, call it
        if (callbacks != null)
            callbacks.onTutorialClosed(TutorialMgr.Tutorial.HINT_MODE);

        //Clear callbacks ref
        callbacks = null;
    }


    /** Called after the view has been created */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Bind the various buttons
        bindListeners();
    }
}
