/*
 * Adapts a Google Play Games Achievement to the MRGSAchievement interface, with each getter and
 * its unprefixed twin reading the same wrapped value. Step counts read zero for non-incremental
 * achievements. The completion value comes from the state or from the steps, depending on the
 * achievement type.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {

    private final Achievement achievement;

    GoogleGamesAchievement(final Achievement achievement) {
        this.achievement = achievement;
    }

    @NonNull
    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @NonNull
    @Override
    public String achievementId() {
        return achievement.getAchievementId();
    }

    @NonNull
    @Override
    public String getName() {
        return achievement.getName();
    }

    @NonNull
    @Override
    public String name() {
        return achievement.getName();
    }

    @NonNull
    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @NonNull
    @Override
    public String description() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int state() {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps() {
        // Zero for non-incremental achievements, so callers can read steps without checking the
        // type first.
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int currentSteps() {
        return getCurrentSteps();
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    @Override
    public int totalSteps() {
        return getTotalSteps();
    }

    @Override
    public double getCompletionPercent() {
        if (!isIncremental()) {
            // Non-incremental achievements are all or nothing: 1 when unlocked, otherwise 0.
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        } else {
            if (getTotalSteps() == 0) {
                // Guards the division below, so a total of 0 gives -1 instead of an infinite or
                // NaN value.
                return -1; // unknown
            }

            // A fraction rather than a percentage: 3 of 10 steps gives 0.3.
            return ((double) getCurrentSteps()) / getTotalSteps();
        }
    }

    @Override
    public double completionPercent() {
        return getCompletionPercent();
    }

}
