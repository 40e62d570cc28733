// Stand-in for Play Games Services v2, a sign-in service not rebuilt here: its clients answer as for a player who is not signed in.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    /**
     * The activity is ignored and each call builds a new client; the Play Games v2 clients are
     * tied to the activity they are given.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        return new LeaderboardsClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
