package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Play Games' Leaderboard: its id, name and which scores rank higher.
 */
public final class Leaderboard {
    public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String id;
    private final String displayName;
    private final int scoreOrder;

    public Leaderboard(String id, String displayName, int scoreOrder) {
        this.id = id;
        this.displayName = displayName;
        this.scoreOrder = scoreOrder;
    }

    public String getLeaderboardId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getScoreOrder() {
        return scoreOrder;
    }

    /**
     * A copy that outlives its buffer's release; the stand-in's leaderboard is one already.
     */
    public Leaderboard freeze() {
        return this;
    }
}
