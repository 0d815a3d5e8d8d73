/*
 * Stands in for the mygames provider until a real one is set. Every authentication call logs the
 * function name and a debug message saying the module is not initialized. It then returns a fixed
 * default: the social id, false, or null. Calls that take callbacks return without invoking them,
 * so a caller waiting on one gets no result. The brand-hiding flag is the one piece of state it
 * keeps, and it is held only in memory on this object.
 */
package games.my.mrgs.authentication.mygames.internal;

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
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MyGamesFake extends MRGSMyGames {

    /**
     * The text each authentication stub logs through printInitializationProblem.
     */
    private static final String ERROR_MESSAGE = "MRGSMyGames wasn't initialized.";
    /**
     * Kept so the getter returns whatever was set, even before initialization. It defaults to
     * false.
     */
    private boolean shouldHideBrandOccurrences = false;

    @NonNull
    @Override
    public String getSocialId() {
        // Returns the real constant, so code that keys on the social id still works before
        // initialization.
        MRGSLog.function();
        printInitializationProblem();
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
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
        // Always false, so callers treat the user as logged out.
        return false;
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        MRGSLog.function();
        printInitializationProblem();
        // There is never a session here, so the synchronous lookup always yields null.
        return null;
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        MRGSLog.function();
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
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int dpWidth, int dpHeight) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int dpWidth, int dpHeight, @NonNull MRGSAvatarCallback callback) {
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
     * Unlike the authentication stubs, this setter and its getter neither log nor warn; they just
     * store and read the field.
     */
    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        this.shouldHideBrandOccurrences = shouldHideBrandOccurrences;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return shouldHideBrandOccurrences;
    }

    /**
     * Logged at debug level only, so it may be invisible in builds that filter debug output.
     */
    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
