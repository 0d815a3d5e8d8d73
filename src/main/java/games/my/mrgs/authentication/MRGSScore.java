/*
 * Read-only leaderboard score entry: the formatted and raw score, the formatted and numeric rank,
 * the board id and the player. Each field appears twice, as a deprecated bare-named accessor and
 * as its get-prefixed replacement.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

public interface MRGSScore {
    @Deprecated
    @NonNull String displayRank();

    @Deprecated
    @NonNull String displayScore();

    @Deprecated
    @NonNull String leaderboardId();

    @Deprecated
    long rank();

    @Deprecated
    @NonNull
    MRGSUser player();

    @Deprecated
    long rawScore();

    /**
     * Formatted score.
     *
     * @return formatted score.
     */
    @NonNull String getDisplayScore();

    /**
     * Formatted rank.
     *
     * @return formatted rank.
     */
    @NonNull String getDisplayRank();

    @NonNull String getLeaderboardId();

    long getRank();

    @NonNull MRGSUser getPlayer();

    long getRawScore();
}
