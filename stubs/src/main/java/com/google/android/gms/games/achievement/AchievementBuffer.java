// Stand-in for the Play Games achievement list a load returns (never handed out: every load fails, as no player is signed in).
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

/**
 * Only iterator is offered here; the Play Games buffer also has get, getCount and release.
 */
public class AchievementBuffer {
    private List<Achievement> achievements;

    public Iterator<Achievement> iterator() {
        return achievements.iterator();
    }
}
