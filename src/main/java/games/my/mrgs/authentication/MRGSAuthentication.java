/*
 * Login and session contract for one social network, covering login, logout, the current user,
 * avatar loading, token access and a listener for logouts that happen outside the app. Results
 * arrive through callbacks. The BiConsumer forms hand over either a value or an MRGSError through
 * a single two-argument call.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public interface MRGSAuthentication {
    boolean isLoggedIn();

    void login(@NonNull MRGSLoginCallback callback);

    /**
     * Scopes may be null, per the annotation.
     */
    void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback);

    /**
     * @deprecated Use {@link #login(List, MRGSLoginCallback)} instead.
     */
    @Deprecated
    void loginWithScopes(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback);

    interface UserCallback {
        void onSuccess(@NonNull MRGSUser user);
        void onError(@NonNull MRGSError error);
    }

    void getCurrentUser(@NonNull UserCallback callback);

    /**
     * @deprecated Use {@link #getUserAvatar(MRGSUser, int, int, MRGSAvatarCallback)} instead.
     */
    @Deprecated
    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback, int width, int height);

    /**
     * Overload without a size; the sized form takes width and height before the callback, unlike
     * the deprecated one, which takes them after it.
     */
    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback);

    void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback);

    void logout();

    /**
     * @deprecated Use {@link MRGSAccessToken} instead.
     */
    @Deprecated
    @Nullable
    MRGSAuthInfo getAuthInfo();

    @NonNull String getSocialId();

    /**
     * @deprecated Use {@link MRGSAccessToken} instead.
     */
    @Deprecated
    void getAuthInfo(@NonNull BiConsumer<MRGSAuthInfo, MRGSError> callback);

    /**
     * Hands over the token or an error through one two-argument callback.
     */
    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    interface OnExternalLogoutListener {
        /**
         * Receives the social id of the account that was logged out.
         */
        void onUserLogout(@NonNull String socialId);
    }

    /**
     * @deprecated Use {@link OnExternalLogoutListener} instead.
     */
    @Deprecated
    interface ExternalLogoutCallback {
        void onUserLogout(@NonNull String socialId);
    }

    /**
     * Accepts null, per its annotation.
     */
    void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener);

    /**
     * @deprecated Use {@link MRGSAuthentication#setOnExternalLogoutListener(OnExternalLogoutListener)} instead.
     */
    @Deprecated
    void setOnExternalLogoutCallback(@Nullable ExternalLogoutCallback callback);
}
