package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Games' leaderboards client, for one player on the {@link PlayGamesServer}.
 * Every score of a run is recent and public, so the time span and collection select the same
 * ranking. Pages: {@link #PAGE_NEXT} and {@link #PAGE_PREV}. The screens are plain intents.
 */
public final class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    public static final int PAGE_NEXT = 0;
    public static final int PAGE_PREV = 1;
    private static final int NOT_FOUND = 3001;

    private final String playerId;

    LeaderboardsClient(String playerId) {
        this.playerId = playerId;
    }

    public static final class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(PlayGamesServer.leaderboards())));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        if (PlayGamesServer.ranking(leaderboardId) == null) {
            return notFound(leaderboardId);
        }
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        PlayGamesServer.submitScore(leaderboardId, playerId, score);
    }

    /**
     * The player's score, or no data when the player has none.
     */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        List<Map.Entry<String, Long>> ranking = PlayGamesServer.ranking(leaderboardId);
        if (ranking == null) {
            return notFound(leaderboardId);
        }
        int position = position(ranking);
        return Tasks.forResult(new AnnotatedData<>(position < 0 ? null
                : new LeaderboardScore(position + 1, ranking.get(position).getValue())));
    }

    /**
     * maxResults goes unchecked here; Play Games requires 1 to 25, while this stub takes any
     * count, and a count of 0 or less gives an empty page.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection,
                                                                 int maxResults, boolean forceReload) {
        return page(leaderboardId, 0, maxResults);
    }

    /**
     * A page with the player near its middle; the top page when the player has no score.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int timeSpan, int collection,
                                                                            int maxResults, boolean forceReload) {
        List<Map.Entry<String, Long>> ranking = PlayGamesServer.ranking(leaderboardId);
        return page(leaderboardId, ranking == null ? 0 : Math.max(0, position(ranking) - maxResults / 2), maxResults);
    }

    /**
     * The page after or before the given one; empty past either end.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        int first = buffer.getFirstPosition();
        if (pageDirection == PAGE_NEXT) {
            return page(buffer.getLeaderboardId(), first + buffer.getCount(), maxResults);
        }
        return page(buffer.getLeaderboardId(), Math.max(0, first - maxResults), Math.min(first, maxResults));
    }

    private Task<AnnotatedData<LeaderboardScores>> page(String leaderboardId, int first, int count) {
        List<Map.Entry<String, Long>> ranking = PlayGamesServer.ranking(leaderboardId);
        if (ranking == null) {
            return notFound(leaderboardId);
        }
        List<LeaderboardScore> scores = new ArrayList<>();
        for (int i = first; i < Math.min(ranking.size(), first + count); i++) {
            scores.add(new LeaderboardScore(i + 1, ranking.get(i).getValue()));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(leaderboardId, first, scores))));
    }

    private int position(List<Map.Entry<String, Long>> ranking) {
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getKey().equals(playerId)) {
                return i;
            }
        }
        return -1;
    }

    private static <T> Task<T> notFound(String leaderboardId) {
        return Tasks.forException(new ApiException(NOT_FOUND, "no leaderboard " + leaderboardId));
    }
}
