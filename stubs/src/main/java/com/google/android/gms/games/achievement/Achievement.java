// Stand-in for a Play Games achievement (never handed out: nobody is signed in).
package com.google.android.gms.games.achievement;

public interface Achievement {
    String getAchievementId();

    int getType();

    int getState();

    int getCurrentSteps();

    long getLastUpdatedTimestamp();
}
