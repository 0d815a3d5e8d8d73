package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * Stand-in for Play Games' LeaderboardScoreBuffer: one page of a leaderboard's ranking. The page's
 * leaderboard and the position of its first score are the stand-in's own, for paging on.
 */
public final class LeaderboardScoreBuffer {
    private final String leaderboardId;
    private final int firstPosition;
    private final List<LeaderboardScore> scores;

    public LeaderboardScoreBuffer(String leaderboardId, int firstPosition, List<LeaderboardScore> scores) {
        this.leaderboardId = leaderboardId;
        this.firstPosition = firstPosition;
        this.scores = scores;
    }

    public int getCount() {
        return scores.size();
    }

    public LeaderboardScore get(int position) {
        return scores.get(position);
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getFirstPosition() {
        return firstPosition;
    }
}
