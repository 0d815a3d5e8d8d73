package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Stand-in for Play Games' entry point: clients that act for the signed-in account's player on
 * the in-memory {@link PlayGamesServer}.
 */
public final class Games {
    private Games() {
    }

    /**
     * The context goes unused here; Play Games builds its client on it.
     */
    public static AchievementsClient getAchievementsClient(Context context, GoogleSignInAccount account) {
        return new AchievementsClient(account.getId());
    }

    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient(account.getId());
    }

    public static PlayersClient getPlayersClient(Context context, GoogleSignInAccount account) {
        return new PlayersClient(account);
    }
}
