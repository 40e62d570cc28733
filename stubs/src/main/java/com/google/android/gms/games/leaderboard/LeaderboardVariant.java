// Stand-in for the Play Games leaderboard variant constants.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
    int COLLECTION_PUBLIC = 0;
    int TIME_SPAN_ALL_TIME = 2;
}
