/*
 * Holds one Play Games Leaderboard and forwards each call to it, so every value is read from that
 * object at call time. Both naming styles of the interface go through the same getters.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

/**
 * Read-only adapter over a Play Games Leaderboard. Each get* method and its bare-named twin return
 * the same value.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {

    private final Leaderboard leaderboard;

    GoogleGamesLeaderBoard(final Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @NonNull
    @Override
    public String leaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String name() {
        return leaderboard.getDisplayName();
    }

    @Override
    public boolean isAscending() {
        // Ascending means smaller scores rank better. Any other score order gives false.
        return leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER;
    }

    @NonNull
    @Override
    public String getLeaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @NonNull
    @Override
    public String getName() {
        return leaderboard.getDisplayName();
    }
}
