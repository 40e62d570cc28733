// Stand-in for the Play Games achievement list a load returns.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer {
    private final List<Achievement> achievements;

    AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }
}
