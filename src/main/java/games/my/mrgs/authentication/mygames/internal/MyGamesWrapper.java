/*
 * Acts as the object the MRGSMyGames singleton hands out. It starts with a MyGamesFake and
 * forwards every MRGSMyGames call to whatever base setBase last stored. getHost and
 * setLocalisationEnabled exist only on MyGamesImpl, so they act only when the base is of that
 * type. Otherwise getHost returns an empty string and the setter does nothing. Replacing the base
 * changes the target of all later calls made through the singleton.
 */
package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MyGamesWrapper extends MRGSMyGames {

    /**
     * Starting with the fake means calls made before setBase log a not-initialized message instead
     * of failing on a null reference.
     */
    private MRGSMyGames base = new MyGamesFake();

    /**
     * Only the reference is swapped. State held by the previous base, such as a brand flag set on
     * the fake, is not copied to the new one.
     */
    public void setBase(@NonNull MRGSMyGames base) {
        this.base = base;
    }

    /**
     * Returns an empty string while the base is not a MyGamesImpl, for example before setBase has
     * been called.
     */
    public String getHost() {
        if (base instanceof MyGamesImpl) {
            return ((MyGamesImpl) base).getHost();
        }
        return "";
    }

    /**
     * Silently ignored unless the base is a MyGamesImpl, so a value set before setBase is lost.
     */
    public void setLocalisationEnabled(boolean isLocalizationEnabled) {
        if (base instanceof MyGamesImpl) {
            ((MyGamesImpl) base).setLocalisationEnabled(isLocalizationEnabled);
        }
    }

    @NonNull
    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull final MRGSLoginCallback callback) {
        // Each authentication method below just forwards to the current base. Results, callback
        // threads and errors are entirely the base's.
        base.login(callback);
    }

    @Override
    public void loginWithScopes(@Nullable final List<String> scopes, @NonNull final MRGSLoginCallback callback) {
        base.loginWithScopes(scopes, callback);
    }

    @Override
    public void login(@Nullable List<String> permissions, @NonNull MRGSLoginCallback callback) {
        base.login(permissions, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Nullable
    @Override
    public MRGSAuthInfo getAuthInfo() {
        return base.getAuthInfo();
    }

    @Override
    public void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int dpWidth, int dpHeight) {
        base.getUserAvatar(user, callback, dpWidth, dpHeight);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int dpWidth, int dpHeight, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, dpWidth, dpHeight, callback);
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable final ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    /**
     * Stored on the current base only; if setBase runs later, the value does not carry over.
     */
    @Override
    public void setHideBrandOccurrences(boolean shouldHideBrandOccurrences) {
        base.setHideBrandOccurrences(shouldHideBrandOccurrences);
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return base.shouldHideBrandOccurrences();
    }
}
