package com.valtetor.sudoku.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.CoinMgr;
import com.valtetor.sudoku.managers.FirebaseMgr;
import com.valtetor.sudoku.managers.GameSetupMgr;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku2.R;

/**
 * Coin-priced hint menu. Choices go to the host through GameHintDialog_Callbacks as (hint type,
 * price): random is 0/1, selected cell is 1/2 and notes is 2/3. The price labels in updateView are
 * separate literals and must stay equal to these.
 */
public class GameHintDialog extends SDX_DialogFragment {

    /** Flag that specifies if a selected cell is available */
    private boolean selectedCellAvailable = false;

    /** Callbacks for the calling Activity */
    GameHintDialog_Callbacks callbacks;

    /** Ad status code - used to determine what to show up to the user */
    private int adStatus = 0;


    /** Creates and binds the required button logic */
    private void bindButtons() {

        //The close button of the dialog
        getView().findViewById(R.id.gameHint_ivBtnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SoodexApp.getSoundMgr().playClickSound();

                //Send the closed callback to be handled by the activity
                if (callbacks != null)
                    callbacks.onClosed();
                callbacks = null;

                //Dismiss the dialog
                dismiss();
            }
        });

        //The "Random hint" button
        getView().findViewById(R.id.gameHint_layBtnHintRandom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type 0 at price 1. The dialog stays open after the choice; nothing here
                // dismisses it.
                SoodexApp.getSoundMgr().playClickSound();

                //Send the chosen hint type and its price
                if (callbacks != null)
                    callbacks.onHintChosen(0, 1);

            } //End of onClick()

        }); //End of random hint button listener registration


        //The "Selected hint" button
        getView().findViewById(R.id.gameHint_layBtnHintSelected).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Type 1 at price 2. updateView disables this layout when no cell is selected, and
                // a disabled view delivers no clicks.
                SoodexApp.getSoundMgr().playClickSound();

                //Send the chosen hint type and its price
                if (callbacks != null)
                    callbacks.onHintChosen(1, 2);

            } //End of onClick()

        }); //End of selected hint button listener registration


        //The "Activate free pencilmarks" button
        getView().findViewById(R.id.gameHint_layBtnHintNotes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only setup mode 1 sends the notes choice (type 2, price 3). Any other mode swaps
                // the button for a warning. The warning names the classic mode for mode 2 and the
                // none mode for every other value.
                int setupMode = GameSetupMgr.getValidationMode();

                //If the notes button is enabled
                if (setupMode == 1) {

                    SoodexApp.getSoundMgr().playClickSound();

                    //Send the chosen hint type and its price
                    if (callbacks != null)
                        callbacks.onHintChosen(2, 3);
                }
                else {

                    SoodexApp.getSoundMgr().playErrorSound();

                    // Failures while swapping in the warning are only logged, and the click has no
                    // further effect.
                    try {

                        //Hide the layout that is containing the button
                        getView().findViewById(R.id.gameHint_layContainerBtnHintNotes).setVisibility(View.INVISIBLE);

                        //Show the disabled button warning text
                        TextView_Soodex textView = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvHintNotesDisabledWarning);

                        //If the setup mode is 2, mention the classic mode
                        if (setupMode == 2)
                            textView.setText(getString(R.string.GI_btnNotesDisabled, getString(R.string.GS_modeClassic)));
                            //Otherwise mention the none mode
                        else
                            textView.setText(getString(R.string.GI_btnNotesDisabled, getString(R.string.GS_modeNone)));

                        //Show the warning text
                        textView.setVisibility(View.VISIBLE);
                    }
                    catch(Exception e) {
                        SoodexApp.logException(e);
                    }
                }

            } //End of onClick()

        }); //End of notes button listener registration


        //The "Watch ad" button
        getView().findViewById(R.id.gameHint_btnWatchAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog closes after requesting the video only when the status is 2. In other
                // states it stays open, and later setAdStatus calls redraw it.
                SoodexApp.getSoundMgr().playClickSound();

                //Request the rewarded video
                if (callbacks != null)
                    callbacks.onWatchAd();

                //Dismiss if the ad status is 2
                if (adStatus == 2)
                    dismiss();

            } //End of onClick()

        }); //End of watch ad button listener registration

    } //End of bindButtons()



    /** Updates the various view elements in the dialog to look as needed */
    private void updateView() {

        //Set up the coins description text
        int coins = UserMgr.getCoins();
        // Passes the current coins first, then the cap for the user's access level.
        String coinsDescription = String.format(getString(R.string.sdx_currentCoins_totalCoins), coins, CoinMgr.getCoinLimit(UserMgr.isSubscribed()));
        TextView_Soodex textView = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvCoins);
        textView.setText(coinsDescription);

        //Set up the coin price for all buttons
        ((TextView_Soodex) getView().findViewById(R.id.gameHint_tvRandomPrice)).setText(String.valueOf(1));
        ((TextView_Soodex) getView().findViewById(R.id.gameHint_tvSelectedPrice)).setText(String.valueOf(2));
        ((TextView_Soodex) getView().findViewById(R.id.gameHint_tvNotesPrice)).setText(String.valueOf(3));

        //If the random hint button should be disabled
        if (coins < 1) {

            //Disable the price text
            getView().findViewById(R.id.gameHint_tvRandomPrice).setEnabled(false);

            //Update the button price color
            TextView_Soodex buttonPriceTextView = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvRandomPrice);
            // Only the price label is disabled and turned red; the button keeps its listener. With
            // 0 coins, the price-1 label turns red.
            buttonPriceTextView.setTextColor(Color.RED);
        }

        //If the selected hint button should be disabled
        if (coins < 2) {

            //Disable the price text
            getView().findViewById(R.id.gameHint_tvSelectedPrice).setEnabled(false);

            //Update the button price color
            TextView_Soodex buttonPriceTextView = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvSelectedPrice);
            buttonPriceTextView.setTextColor(Color.RED);
        }

        //If a selected cell is available
        if (selectedCellAvailable) {

            //Enable the button
            getView().findViewById(R.id.gameHint_layBtnHintSelected).setEnabled(true);

            //Hide the warning text
            getView().findViewById(R.id.gameHint_tvNoSelectedCell).setVisibility(View.GONE);
        }
        else { //If a selected cell is not available

            //Disable the button and enable the warning text
            getView().findViewById(R.id.gameHint_layBtnHintSelected).setEnabled(false);
            // selectedCellAvailable is read only here, so it must be set before the view is
            // created.
            getView().findViewById(R.id.gameHint_tvNoSelectedCell).setVisibility(View.VISIBLE);
        }

        //If the notes button should be disabled
        if (coins < 3) {

            //Disable the price text
            getView().findViewById(R.id.gameHint_tvNotesPrice).setEnabled(false);

            //Update the button price color
            TextView_Soodex buttonPriceTextView = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvNotesPrice);
            buttonPriceTextView.setTextColor(Color.RED);
        }


        //If the user is premium, or the reward would push the coins over the limit
        if (UserMgr.isPremium() ||
                (UserMgr.getCoins() + 3 > CoinMgr.getCoinLimit(UserMgr.isSubscribed()))) {

            //Hide the "Watch ad" section by making it GONE
            getView().findViewById(R.id.gameHint_layWatchAd).setVisibility(View.GONE);
        }
        else { //If we should show the "Watch ad"

            //Set up the "Watch ad" layout information, and make it visible
            TextView_Soodex adDescription = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvAdReward);
            // The section is shown only to non-premium users whose coins plus the 3-coin reward
            // stay within the cap. With a cap of 20, 17 coins shows it (17 + 3 = 20) and 18 coins
            // hides it. This 3 must match the 3 in that check.
            adDescription.setText(String.format(getString(R.string.GI_watchAdDescription), 3));
            getView().findViewById(R.id.gameHint_layWatchAd).setVisibility(View.VISIBLE);

            //Log an event that the watch ad area became visible
            FirebaseMgr.logPrefixedEvent("sdx_rwd_6_visible", null);
        }


        //If the setup value is 1, hide the hints section and the separator line
        if (GameSetupMgr.getHintMode() == 1) {

            // Setup value 1 removes the hints section together with its separator. The level hints
            // section below is hidden in every case.
            getView().findViewById(R.id.gameHint_layHints).setVisibility(View.GONE);
            getView().findViewById(R.id.gameHint_laySeparator).setVisibility(View.GONE);
        }

        //Hide the level hints section and show the spacers
        getView().findViewById(R.id.gameHint_layLevelHints).setVisibility(View.GONE);
        getView().findViewById(R.id.gameHint_spaceStart).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.gameHint_spaceEnd).setVisibility(View.VISIBLE);

        //Refresh the ad status
        refreshAdStatus();
    }


    /** Sets it if the selected cell is available */
    public void setSelectedCellAvailable(boolean selectedCellAvailable) {
        // Stored only. It takes effect the next time updateView runs, which happens once when the
        // view is created.
        this.selectedCellAvailable = selectedCellAvailable;
    }


    /** Sets the dialog callbacks */
    public void setCallbacks(GameHintDialog_Callbacks callbacks) {
        // Cleared in onDismiss, so after a dismissal nothing more reaches the host.
        this.callbacks = callbacks;
    }


    /** Sets the ad status */
    public void setAdStatus(int adStatus) {
        // May be called before the view exists. refreshAdStatus then does nothing, and updateView
        // applies the stored status once the view is created.
        this.adStatus = adStatus;
        refreshAdStatus();
    }


    /** Refreshes the ad status text and the watch ad button */
    public void refreshAdStatus() {

        // With no view, the status is only stored and nothing is drawn.
        if (getView() != null) {

            TextView_Soodex adStatusTextView = (TextView_Soodex) getView().findViewById(R.id.gameHint_tvAdStatus);
            ImageView watchAdButton = (ImageView) getView().findViewById(R.id.gameHint_btnWatchAd);

            //If the widgets were not found
            if ((adStatusTextView == null) || (watchAdButton == null))
                return;

            //Show / hide as needed based on the current ad status
            switch(adStatus) {

                // Status 3 closes the dialog outright, even during the first updateView.
                case 3: {
                    dismiss();
                    break;
                }

                // Statuses 0 and 2 show the button and hide the status text.
                case 0:
                case 2: {
                    watchAdButton.setVisibility(View.VISIBLE);
                    adStatusTextView.setVisibility(View.INVISIBLE);
                    break;
                }

                // Shows the no-ads text, then restores the button after 800 ms.
                case -1: {
                    adStatusTextView.setText(R.string.errmsg_rewarded_noAds);

                    //After 800 milliseconds
                    Handler handler = new Handler();
                    // new Handler() binds to the calling thread's looper, so the runnable touches
                    // views only if this runs on the main thread. The dialog may be gone after the
                    // delay, hence the null check.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            //Hide the status text view and show the button again
                            try {
                                if (getView() != null) {
                                    getView().findViewById(R.id.gameHint_tvAdStatus).setVisibility(View.INVISIBLE);
                                    getView().findViewById(R.id.gameHint_btnWatchAd).setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                SoodexApp.reportException(e, "css.g_GHD");
                            }
                        }

                    }, 800);

                    break;
                }

                // Any other status, including 1, shows the loading text and hides the button, so
                // it cannot be pressed again meanwhile.
                default: {
                    adStatusTextView.setText(R.string.GO_loadingVideo);
                    adStatusTextView.setVisibility(View.VISIBLE);
                    watchAdButton.setVisibility(View.INVISIBLE);
                    break;
                }

            } //End of switch on ad status

        }
    }


    /** Called by the OS at the time to create the dialog view */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        SoodexApp.recordCrashMessage(getClass().getSimpleName());

        //Retrieve the dialog view and return it
        View view = inflater.inflate(R.layout.dialog_game_hint, container, false);


        //Make the dialog's window focusable once it is shown
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                try {
                    if (getDialog() != null) {
                        // Clears FLAG_NOT_FOCUSABLE only after the dialog is shown. The changed
                        // attributes are then pushed to the WindowManager so the live window picks
                        // up the flag. Any failure is swallowed and the window keeps its previous
                        // flags.
                        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                        wm.updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
                    }
                } catch (Exception e) {
                    //Do nothing
                }
            }

        }); //End of OnShowListener setting

        //Return the inflated view
        return view;
    }


    /** Called when the dialog is dismissed */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, by button or otherwise, reports onClosed. Callbacks are dropped
        // afterwards, so later clicks or the delayed ad-status runnable reach no host.
        super.onDismiss(dialog);

        //If a callback is defined, call it to indicate that the dialog is closed
        if (callbacks != null)
            callbacks.onClosed();

        //Clear the callbacks
        callbacks = null;
    }


    /** Called after the view has been created */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Update the view to show the hint information and binds other view elements
        updateView();
        // Bound after updateView, which may already have dismissed the dialog if the stored ad
        // status is 3.
        bindButtons();
    }


    /** Allows the calling activity to keep track of what happens to this dialog */
    public interface GameHintDialog_Callbacks {

        /** Called after the user has chosen a given hint type and should execute */
        void onHintChosen(int hintType, int coinPrice);

        /** Called when the user requested to see a rewarded video */
        void onWatchAd();

        /** Called when the dialog was closed one way or another */
        void onClosed();
    }
}
