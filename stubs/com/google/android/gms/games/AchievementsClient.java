package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play Games' achievements client: reads and changes one player's achievements on
 * the {@link PlayGamesServer}. The achievements screen is a plain intent with
 * {@link #ACTION_SHOW_ACHIEVEMENTS}.
 */
public final class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    private static final int NOT_FOUND = 3001;

    private final String playerId;

    AchievementsClient(String playerId) {
        this.playerId = playerId;
    }

    /**
     * forceReload is ignored. Every load reads the server's current state, where Play Games may
     * answer from its cache unless forceReload is set.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(PlayGamesServer.achievements(playerId))));
    }

    /**
     * A plain action intent naming no activity, where Play Games returns an intent for its own
     * achievements screen.
     */
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        Achievement achievement = PlayGamesServer.achievement(playerId, id);
        if (achievement != null) {
            PlayGamesServer.update(playerId, achievement.with(Achievement.STATE_UNLOCKED, achievement.getTotalSteps()));
        }
    }

    public Task<Void> revealImmediate(String id) {
        Achievement achievement = PlayGamesServer.achievement(playerId, id);
        if (achievement == null) {
            return Tasks.forException(new ApiException(NOT_FOUND, "no achievement " + id));
        }
        if (achievement.getState() == Achievement.STATE_HIDDEN) {
            PlayGamesServer.update(playerId, achievement.with(Achievement.STATE_REVEALED, achievement.getCurrentSteps()));
        }
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
        Achievement achievement = PlayGamesServer.achievement(playerId, id);
        if (achievement != null) {
            setSteps(achievement, achievement.getCurrentSteps() + numSteps);
        }
    }

    /**
     * Raises the steps to at least numSteps (never lowers them); true when the achievement is now
     * unlocked. Fails for an unknown or non-incremental achievement.
     */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        Achievement achievement = PlayGamesServer.achievement(playerId, id);
        if (achievement == null || achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            return Tasks.forException(new ApiException(NOT_FOUND, "no incremental achievement " + id));
        }
        return Tasks.forResult(setSteps(achievement, Math.max(achievement.getCurrentSteps(), numSteps)));
    }

    private boolean setSteps(Achievement achievement, int steps) {
        if (achievement.getType() != Achievement.TYPE_INCREMENTAL) {
            return false;
        }
        int current = Math.min(steps, achievement.getTotalSteps());
        boolean unlocked = current == achievement.getTotalSteps();
        PlayGamesServer.update(playerId, achievement.with(unlocked ? Achievement.STATE_UNLOCKED : achievement.getState(), current));
        return unlocked;
    }
}
