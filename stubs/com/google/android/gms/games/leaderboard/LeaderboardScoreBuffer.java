package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/**
 * Stand-in for Play Games' LeaderboardScoreBuffer: one page of a leaderboard's ranking. The page's
 * leaderboard and the position of its first score are the stand-in's own, for paging on.
 */
public final class LeaderboardScoreBuffer extends AbstractDataBuffer<LeaderboardScore> {
    private final String leaderboardId;
    private final int firstPosition;

    public LeaderboardScoreBuffer(String leaderboardId, int firstPosition, List<LeaderboardScore> scores) {
        super(scores);
        this.leaderboardId = leaderboardId;
        this.firstPosition = firstPosition;
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getFirstPosition() {
        return firstPosition;
    }
}
