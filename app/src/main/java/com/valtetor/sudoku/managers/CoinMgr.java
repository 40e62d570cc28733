/*
 * Decides whether coins are unlimited from an int preference read once, where 0 means unlimited
 * and a missing key means limited. That decision scales the reward, bonus and coin cap. Enabling
 * writes 0, and disabling removes the key, which then reads back as limited.
 */
package com.valtetor.sudoku.managers;

import com.valtetor.sudoku.SoodexApp;

public class CoinMgr {
    /**
     * Null until the first isUnlimited call; enableUnlimited and disableUnlimited update it
     * together with the preference, so it is never reread.
     */
    private static Boolean unlimitedCoins =null;

    public static void disableUnlimited() {
        if (isUnlimited()) {
            SoodexApp.getSpMgr().remove("cssm_CM_001");
            unlimitedCoins = false;
        }
    }

    public static int getCoinReward(){
        if (isUnlimited()){
            return 250;
        }
        return 1;
    }
    public static int getCoinBonus() {
        if (isUnlimited()) {
            return 250;
        }
        return 3;
    }

    public static int getCoinLimit(boolean subscribed) {
        if (isUnlimited()) {
            return 999999;
        }
        else {
            if (subscribed) {
                return 30;
            }
            return 15;
        }
    }

    public static boolean isUnlimited(){
        if (unlimitedCoins ==null){
            unlimitedCoins = SoodexApp.getSpMgr().getInt("cssm_CM_001", 1) == 0;
        }
        return unlimitedCoins;
    }

    public static void enableUnlimited() {
        if (!isUnlimited()) {
            SoodexApp.getSpMgr().putInt("cssm_CM_001", 0);
            unlimitedCoins = true;
        }
    }

}
