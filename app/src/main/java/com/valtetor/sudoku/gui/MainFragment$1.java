/*
 * Forwards a dialog dismissal to the held fragment's weekly stats display.
 */
package com.valtetor.sudoku.gui;

class MainFragment$1 implements SDX_DialogFragment.onDismiss_Listener {
    MainFragment mainFragment;

    @Override
    public void onDialogDismissed() {
        mainFragment.showStatsWeek();
    }
}
