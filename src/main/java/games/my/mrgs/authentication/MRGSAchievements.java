/*
 * Achievement operations for a signed-in social account. Each action accepts either an id or an
 * MRGSAchievement object and reports back through MRGSAchievementCallback with the achievement id.
 * Listing and the built-in display use their own callbacks. MRGSAchievement exposes each field
 * twice, through deprecated bare-named accessors and through get-prefixed ones.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.List;

public interface MRGSAchievements {
    interface MRGSAchievement {
        /**
         * State codes declared next to getState, as three distinct ints from 0 to 2.
         */
        int STATE_UNLOCKED = 0;
        int STATE_REVEALED = 1;
        int STATE_HIDDEN = 2;

        boolean isIncremental();
        @Deprecated
        double completionPercent();
        @Deprecated
        @NonNull String name();
        @Deprecated
        @NonNull String description();
        @Deprecated
        int state();
        @Deprecated
        int currentSteps();
        @Deprecated
        int totalSteps();

        @Deprecated
        @NonNull String achievementId();

        double getCompletionPercent();

        @NonNull String getName();

        @NonNull String getDescription();

        int getState();

        int getCurrentSteps();

        int getTotalSteps();

        @NonNull String getAchievementId();
    }

    interface MRGSAchievementCallback {
        void onSuccess(@NonNull String achievementId);
        /**
         * Both outcomes carry the achievement id, so one callback can serve several requests.
         */
        void onError(@NonNull String achievementId, @NonNull MRGSError error);
    }

    void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback);

    void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback);

    void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback);

    void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback);

    /**
     * increment and setSteps both take a step count in numSteps; their id and object overloads
     * differ only in how the achievement is named.
     */
    void increment(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback);

    void increment(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback);

    void setSteps(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback);

    void setSteps(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback);

    interface MRGSAchievementListCallback {
        void onSuccess(@NonNull List<MRGSAchievement> achievements);
        void onError(@NonNull MRGSError error);
    }

    /**
     * forceReload is handed to the implementation; errors here carry no id, since no single
     * achievement is involved.
     */
    void getList(boolean forceReload, @NonNull MRGSAchievementListCallback callback);

    interface MRGSShowAchievementsCallback {
        void onSuccess();
        void onError(@NonNull MRGSError error);
    }

    /**
     * Neither success nor error for the display carries any achievement data.
     */
    void showAll(@NonNull MRGSShowAchievementsCallback callback);
}
