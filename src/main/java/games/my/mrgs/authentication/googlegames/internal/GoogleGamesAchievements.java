/*
 * Performs achievement operations against Google Play Games for the account given at construction.
 * Every operation runs the same checks in order: the callback, then notLoggedIn when no account is
 * present, then activityNotAttached when MRGService has no current activity. Only after those does
 * it get an achievements client for that activity and account. Listing, revealing and setting
 * steps wait for the task and report its outcome, while unlocking and incrementing report success
 * as soon as the request is issued. Overloads taking an MRGSAchievement just forward its id.
 */
package games.my.mrgs.authentication.googlegames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesAchievements implements MRGSAchievements {

    /**
     * Request code passed to startActivityForResult with the achievements UI intent.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    /**
     * An empty value makes every operation report notLoggedIn through its callback.
     */
    @NonNull
    private final Optional<GoogleSignInAccount> signInAccount;

    GoogleGamesAchievements(@NonNull final Optional<GoogleSignInAccount> signInAccount) {
        this.signInAccount = signInAccount;
    }

    private boolean isNotLoggedIn() {
        return !signInAccount.isPresent();
    }

    @Override
    public void getList(boolean forceReload,
                        @NonNull MRGSAchievementListCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            // Errors go to the callback rather than being thrown, and the method returns without
            // touching the Games client.
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The client is bound to the current activity, so without one the call ends with an error.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        Games.getAchievementsClient(activity, signInAccount.get())
                .load(forceReload)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // getResult() wraps the buffer in annotated data; get() unwraps it and may
                        // give null, which the else branch reports.
                        final AchievementBuffer dataBuffer = task.getResult().get();
                        if (dataBuffer != null) {
                            // An empty buffer yields an empty list and still reports success.
                            // The achievements are frozen, so they outlive the released buffer.
                            final List<MRGSAchievement> list = new ArrayList<>(dataBuffer.getCount());
                            for (int i = 0; i < dataBuffer.getCount(); i++) {
                                final Achievement achievement = dataBuffer.get(i);
                                list.add(new GoogleGamesAchievement(achievement.freeze()));
                            }
                            dataBuffer.release();

                            callback.onSuccess(list);
                        } else {
                            callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                        }
                    } else {
                        // A failed task gives a fixed message; the task's exception text is not
                        // passed on.
                        callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                    }
                });
    }

    @Override
    public void showAll(@NonNull MRGSShowAchievementsCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        if (isNotLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        Games.getAchievementsClient(activity, signInAccount.get())
                .getAchievementsIntent()
                .addOnSuccessListener(data -> {
                    // Success means the UI was launched; it is reported before the user leaves the
                    // achievements screen.
                    activity.startActivityForResult(data, RC_ACHIEVEMENT_UI);
                    callback.onSuccess();
                })
                .addOnFailureListener(e -> {
                    // Unlike the other failures here, this message includes the exception text
                    // from the task.
                    callback.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + e.getMessage()));
                });
    }

    @Override
    public void unlock(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        // Forwards the id; all checks happen in the id overload.
        unlock(achievement.getAchievementId(), callback);
    }

    @Override
    public void unlock(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // The unlock request's result is not awaited, so the onSuccess below says only that the
        // request was issued.
        Games.getAchievementsClient(activity, signInAccount.get())
                .unlock(achievementId);
        callback.onSuccess(achievementId);
    }

    @Override
    public void reveal(@NonNull MRGSAchievement achievement, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        reveal(achievement.getAchievementId(), callback);
    }

    @Override
    public void reveal(@NonNull String achievementId, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // revealImmediate returns a task, and the callback waits for its outcome, unlike unlock
        // and increment.
        Games.getAchievementsClient(activity, signInAccount.get())
                .revealImmediate(achievementId)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        callback.onSuccess(achievementId);
                    } else {
                        callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                    }
                });
    }

    @Override
    public void increment(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        increment(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void increment(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // As with unlock, the increment is not awaited; onSuccess follows at once, and a
        // server-side failure does not reach the callback.
        Games.getAchievementsClient(activity, signInAccount.get())
                .increment(achievementId, numSteps);
        callback.onSuccess(achievementId);
    }

    @Override
    public void setSteps(@NonNull MRGSAchievement achievement, int numSteps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        setSteps(achievement.getAchievementId(), numSteps, callback);
    }

    @Override
    public void setSteps(@NonNull String achievementId, int numSteps, @NonNull MRGSAchievementCallback callback) {
        MRGSLog.function();

        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        if (isNotLoggedIn()) {
            callback.onError(achievementId, AuthErrors.notLoggedIn());
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(achievementId, AuthErrors.activityNotAttached());
            return;
        }

        // setStepsImmediate is awaited, so a failure reaches onError with a fixed message.
        Games.getAchievementsClient(activity, signInAccount.get())
                .setStepsImmediate(achievementId, numSteps)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        callback.onSuccess(achievementId);
                    } else {
                        callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                    }
                });
    }

}
