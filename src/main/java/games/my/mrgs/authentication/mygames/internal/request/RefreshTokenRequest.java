/*
 * Builds a form-encoded token request once, in the constructor or in forCode, and POSTs it to the
 * host's "token" path through HttpRequest without a bearer token. The public constructor makes a
 * refresh_token grant. forCode makes an authorization_code grant with the client id and redirect
 * URI. Both carry app_id. getToken turns the JSON reply into Credentials for the MyGames social
 * id, or passes the request's error straight to the callback.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

/**
 * Asks the MyGames host's token endpoint for a new token: with the refresh token, or (forCode)
 * with the code that the login page redirected with. The credentials carry the access token, the
 * refresh token as token secret and the absolute expiry in Unix seconds; the user is not fetched.
 * The callback runs on a worker thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class RefreshTokenRequest {
    private final String form;

    public RefreshTokenRequest(@NonNull String mrgsAppId, @NonNull String refreshToken) {
        // Every value is URL-encoded, so a token containing '&' or '=' cannot split into extra
        // form fields.
        this("grant_type=refresh_token&refresh_token=" + Utility.encodeUrl(refreshToken)
                + "&app_id=" + Utility.encodeUrl(mrgsAppId));
    }

    private RefreshTokenRequest(@NonNull String form) {
        this.form = form;
    }

    @NonNull
    public static RefreshTokenRequest forCode(@NonNull String mrgsAppId, @NonNull String clientId,
                                              @NonNull String code, @NonNull String redirectUri) {
        return new RefreshTokenRequest("grant_type=authorization_code&code=" + Utility.encodeUrl(code)
                + "&client_id=" + Utility.encodeUrl(clientId) + "&redirect_uri=" + Utility.encodeUrl(redirectUri)
                + "&app_id=" + Utility.encodeUrl(mrgsAppId));
    }

    public void getToken(@NonNull MRGSLoginCallback callback) {
        HttpRequest.send("token", form, null, (reply, error) -> {
            if (error != null) {
                callback.onError(error);
                return;
            }
            // Casting to Number accepts whichever numeric type the JSON parser produced. A missing
            // expires_in counts as 0, so the expiry equals the current time.
            long expiresIn = ((Number) reply.get("expires_in", 0)).longValue();
            Credentials credentials = new Credentials(MRGSMyGames.SOCIAL_ID);
            // The refresh token is stored in the token secret slot, and the expiry is absolute.
            // For example, timeUnix() 1000 plus expires_in 3600 gives 4600.
            credentials.setAuthInfo(new MRGSAuthInfo(MRGSMyGames.SOCIAL_ID, (String) reply.get("access_token"),
                    (String) reply.get("refresh_token"), MRGS.timeUnix() + expiresIn));
            callback.onSuccess(credentials);
        });
    }
}
