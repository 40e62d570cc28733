// Stand-in for a Play Games leaderboard score (never handed out: nobody is signed in).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardScore {
    long getRawScore();
}
