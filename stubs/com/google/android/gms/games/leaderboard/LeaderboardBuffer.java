package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/**
 * Stand-in for Play Games' LeaderboardBuffer: the loaded leaderboards.
 */
public final class LeaderboardBuffer extends AbstractDataBuffer<Leaderboard> {
    public LeaderboardBuffer(List<Leaderboard> leaderboards) {
        super(leaderboards);
    }
}
