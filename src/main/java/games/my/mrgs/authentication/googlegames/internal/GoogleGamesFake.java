/*
 * No-op MRGSGoogleGames for use when the module wasn't initialized. Every method logs its own call
 * through MRGSLog.function(), then logs a debug notice that initialization is missing, and does
 * nothing else. Callbacks, listeners and consumers passed in are never invoked, so code waiting on
 * them gets no answer. Methods with return values give fixed defaults.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Implementation of MRGSGoogleGames which does nothing
 * and only logs that MRGSGoogleGames wasn't initialized.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GoogleGamesFake extends MRGSGoogleGames {

    /**
     * The notice that printInitializationProblem writes from every method.
     */
    private static final String ERROR_MESSAGE = "MRGSGoogleGames wasn't initialized.";

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();

        printInitializationProblem();
        // Returns the real social id, so code keyed on the id still identifies this provider.
        return MRGSGoogleGames.SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        // The callback is dropped: no success, error or cancellation is ever reported.
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();

        printInitializationProblem();
        // Always false, so callers that check login first skip Google Games work.
        return false;
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();

        printInitializationProblem();
        // Null rather than an empty MRGSAuthInfo, so callers must check the result.
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> consumer) {
        MRGSLog.function();

        // The consumer is never called, neither with a value nor with an error.
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int maxWidth, int maxHeight, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable MRGSAuthentication.ExternalLogoutCallback callback) {
        MRGSLog.function();

        // The callback is not stored, so no external logout is ever reported through it.
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();

        printInitializationProblem();
    }

    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();

        printInitializationProblem();
        // Returns null, so a chained getAchievements().getList(...) throws a NullPointerException;
        // check the result first.
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();

        printInitializationProblem();
        // Null for the same reason as getAchievements, so callers must check before use.
        return null;
    }

    private void printInitializationProblem() {
        // Uses MRGSLog.d, so the notice is logged as a debug message, not as an error.
        MRGSLog.d(ERROR_MESSAGE);
    }

}
