/*
 * Stands in for the Amazon login before it is set up. Every method writes the call to the log,
 * then logs a debug line saying MRGSAmazon wasn't initialized, and does nothing else. Callbacks
 * passed in are never invoked, so callers waiting on a login, token or user result get no answer.
 * The query methods return fixed defaults instead.
 */
package games.my.mrgs.authentication.amazon.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AmazonFake extends MRGSAmazon {

    /**
     * Text logged by printInitializationProblem on every call.
     */
    private static final String ERROR_MESSAGE = "MRGSAmazon wasn't initialized.";

    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        // Still returns the shared SOCIAL_ID constant, the same value AmazonImpl returns.
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // The callback is dropped without being called, so no error reaches the caller.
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
        // Reports logged out, since no token is held here.
        return false;
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // No auth info is held here, so null is returned rather than an empty object.
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
        // Unlike AmazonImpl, which answers with a not-logged-in error when no token is held, this
        // never calls the consumer.
        printInitializationProblem();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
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
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable ExternalLogoutCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Shared by all methods so each call logs the same debug message.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }

}
