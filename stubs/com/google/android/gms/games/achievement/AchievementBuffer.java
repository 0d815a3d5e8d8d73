package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

/**
 * Stand-in for Play Games' AchievementBuffer: a loaded list of achievements.
 */
public final class AchievementBuffer extends AbstractDataBuffer<Achievement> {
    public AchievementBuffer(List<Achievement> achievements) {
        super(achievements);
    }
}
