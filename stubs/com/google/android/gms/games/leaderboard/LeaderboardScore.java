package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' LeaderboardScore: a score and its rank (1 is the best).
 */
public final class LeaderboardScore {
    private final long rank;
    private final long rawScore;

    public LeaderboardScore(long rank, long rawScore) {
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public long getRank() {
        return rank;
    }

    public String getDisplayRank() {
        return String.valueOf(rank);
    }

    public long getRawScore() {
        return rawScore;
    }

    /**
     * Plain digits here; Play Games formats it by the leaderboard's score format.
     */
    public String getDisplayScore() {
        return String.valueOf(rawScore);
    }

    /**
     * A copy that outlives its buffer's release; the stand-in's score is one already.
     */
    public LeaderboardScore freeze() {
        return this;
    }
}
