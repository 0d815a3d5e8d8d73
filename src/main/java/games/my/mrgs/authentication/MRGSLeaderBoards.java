/*
 * Leaderboard contract for listing boards, showing one or all of them, submitting a score, and
 * reading scores for the current player, the top of a board, the area around the player, or the
 * next page. Most calls have two overloads, taking either an MRGSLeaderboard object or its id.
 * Each result type has its own callback, and the per-board error forms carry the leaderboard id.
 * MRGSLeaderboard keeps deprecated bare-named accessors next to the get-prefixed ones.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

public interface MRGSLeaderBoards {
    interface MRGSLeaderboard {
        @Deprecated
        @NonNull String leaderboardId();

        @Deprecated
        @NonNull String name();

        boolean isAscending();

        /**
         * Unique identifier for a particular leaderboard.
         *
         * @return ID of leaderboard.
         */
        @NonNull String getLeaderboardId();

        /**
         * A human-readable name for a leaderboard.
         *
         * @return Name of the leaderboard.
         */
        @NonNull String getName();
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(@NonNull List<MRGSLeaderboard> leaderboards);
        /**
         * The list error has no leaderboard id, unlike the per-board callbacks below.
         */
        void onError(@NonNull MRGSError error);
    }

    void getList(boolean forceReload, @NonNull MRGSLeaderboardListCallback callback);

    /**
     * showAll shares this callback, so its onError also receives a leaderboard id.
     */
    interface MRGSShowLeaderboardCallback {
        void onSuccess();
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    void show(@NonNull MRGSLeaderboard leaderboard, @NonNull MRGSShowLeaderboardCallback callback);

    void show(@NonNull String leaderboardId, @NonNull MRGSShowLeaderboardCallback callback);

    void showAll(@NonNull MRGSShowLeaderboardCallback callback);

    interface MRGSSubmitScoreCallback {
        /**
         * Success echoes the id and the submitted score, which lets one callback follow several
         * submissions.
         */
        void onSuccess(@NonNull String leaderboardId, long score);
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    void submitScore(@NonNull MRGSLeaderboard leaderboard, long score, @NonNull MRGSSubmitScoreCallback callback);

    void submitScore(@NonNull String leaderboardId, long score, @NonNull MRGSSubmitScoreCallback callback);

    interface MRGSGetScoreCallback {
        void onSuccess(@NonNull MRGSScore score);
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * timeSpan and collection are plain ints; this interface defines no constants for them.
     */
    void getCurrentPlayerScore(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(@NonNull String leaderboardId, int timeSpan, int collection, @NonNull MRGSGetScoreCallback callback);

    interface MRGSGetScoreListCallback {
        void onSuccess(@NonNull List<MRGSScore> scores);
        void onError(@NonNull String leaderboardId, @NonNull MRGSError error);
    }

    /**
     * Shares the score-list callback with getPlayerCenteredScores and getMoreScores.
     */
    void getTopScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * Takes the same parameters as getTopScores and differs only in which part of the board is
     * requested.
     */
    void getPlayerCenteredScores(@NonNull MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults, boolean forceReload, @NonNull MRGSGetScoreListCallback callback);

    /**
     * Takes only a leaderboard id, and the direction to page in besides maxResults.
     */
    void getMoreScores(@NonNull String leaderboardId, int maxResults, int pageDirection, @NonNull MRGSGetScoreListCallback callback);
}
