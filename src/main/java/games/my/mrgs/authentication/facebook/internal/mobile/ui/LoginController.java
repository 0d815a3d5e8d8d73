/*
 * Builds the oauth dialog URL for the app id and the requested permissions, opens it via
 * CustomTabMainActivity.openDialog, and turns the answer into a FacebookLogin call. A code other
 * than RESULT_OK is a cancel. A redirect with an access token succeeds through Token.fromBundle,
 * and any other redirect yields the error from errorOf.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;

import java.util.List;

/**
 * Facebook's OAuth dialog in a Custom Tab. Its redirect fb{appId}://authorize carries access_token,
 * expires_in and granted_scope, read with Token.fromBundle; the answer comes on the UI thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class LoginController {

    private LoginController() {
    }

    public static void loginInChromeTabs(@NonNull Activity activity, @NonNull String facebookAppId,
                                         @NonNull List<String> permissions, @NonNull FacebookLogin callback) {
        Bundle parameters = new Bundle();
        parameters.putString("client_id", facebookAppId);
        parameters.putString("redirect_uri", FacebookUtils.getRedirectUrl(facebookAppId));
        // Asks for the token and the granted scopes in the redirect itself, which is why the
        // result is read straight from the redirect Bundle.
        parameters.putString("response_type", "token,granted_scopes");
        parameters.putString("return_scopes", "true");
        // Permissions are joined with commas, so ["email", "public_profile"] gives
        // "email,public_profile". An empty list gives an empty scope string.
        parameters.putString("scope", String.join(",", permissions));
        String url = Utility.buildUri("m.facebook.com", "/v11.0/dialog/oauth", parameters).toString();
        // A Handler on the main looper delivers onReceiveResult on the UI thread.
        CustomTabMainActivity.openDialog(activity, url, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle redirect) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onError(AuthErrors.canceled());
                } else if (redirect.getString(Token.ACCESS_TOKEN_KEY) != null) {
                    callback.onSuccess(Token.fromBundle(redirect));
                } else {
                    callback.onError(CustomTabMainActivity.errorOf(redirect));
                }
            }
        });
    }
}
