/*
 * Gives getInstance a single, stable object whose work can be redirected later. Every method
 * forwards unchanged to the current base, which starts as an AmazonFake that only logs. Once
 * setBase installs a real implementation such as AmazonImpl, later calls on the same instance
 * reach it, so callers that kept the singleton need no new reference.
 */
package games.my.mrgs.authentication.amazon.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AmazonWrapper extends MRGSAmazon {

    private MRGSAmazon base = new AmazonFake();

    /**
     * Replaces the target for all later calls. Calls already forwarded keep running on the
     * previous base, and state held by it, such as a pending login callback, is not carried over.
     */
    public void setBase(@NonNull final MRGSAmazon base) {
        this.base = base;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // Each forward passes arguments and return values through untouched, so null handling and
        // threading are whatever the current base does.
        base.login(callback);
    }

    @Override
    public void loginWithScopes(@Nullable final List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.loginWithScopes(scopes, callback);
    }

    @Override
    public void login(@Nullable List<String> scopes, @NonNull MRGSLoginCallback callback) {
        base.login(scopes, callback);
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
    public void getAuthInfo(@NonNull final BiConsumer<MRGSAuthInfo, MRGSError> callback) {
        base.getAuthInfo(callback);
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser userProfile, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(userProfile, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser userProfile, @NonNull MRGSAvatarCallback callback, int width, int height) {
        base.getUserAvatar(userProfile, callback, width, height);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser userProfile, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(userProfile, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutCallback(@Nullable final ExternalLogoutCallback callback) {
        base.setOnExternalLogoutCallback(callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable final OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

}
