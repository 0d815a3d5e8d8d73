/*
 * Turns a user lookup result into a login result. On success it bundles the stored auth info and
 * the returned user into Credentials tagged "facebook". In both outcomes it hands the result to
 * the login callback through the UI-thread helper.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.MRGSThreadUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UserInfoInterceptor implements MRGSAuthentication.UserCallback {

    private final MRGSLoginCallback callback;
    private final MRGSAuthInfo authInfo;

    UserInfoInterceptor(@NonNull MRGSAuthInfo authInfo, @NonNull MRGSLoginCallback callback) {
        this.callback = callback;
        this.authInfo = authInfo;
    }

    @Override
    public void onSuccess(@NonNull MRGSUser user) {
        Credentials credentials = new Credentials("facebook");
        credentials.setAuthInfo(authInfo);
        // The user id comes from the fetched user, not from the auth info.
        credentials.setUserId(user.getUserId());
        credentials.setUser(user);
        MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(credentials));
    }

    @Override
    public void onError(@NonNull MRGSError error) {
        // Errors pass through unchanged, on the same UI-thread path as success.
        MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
    }
}
