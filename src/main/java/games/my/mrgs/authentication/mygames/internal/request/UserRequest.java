/*
 * Sends an authenticated GET to the host's "user" path with the app id in the query and the access
 * token as bearer, then maps the reply onto an AuthUser for the MyGames social id; request errors
 * go to the callback unchanged.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

/**
 * Fetches the user of an access token from the MyGames host's user endpoint. The host comes from
 * MyGamesWrapper.getHost(), which already follows the dev environment. The callback runs on a
 * worker thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UserRequest {
    private final String appId;
    private final String accessToken;

    public UserRequest(@NonNull String mrgsAppId, @NonNull String accessToken, boolean isDevEnvironment) {
        this.appId = mrgsAppId;
        this.accessToken = accessToken;
    }

    public void getUser(@NonNull MRGSAuthentication.UserCallback callback) {
        HttpRequest.send("user?app_id=" + Utility.encodeUrl(appId), null, accessToken, (reply, error) -> {
            if (error != null) {
                callback.onError(error);
                return;
            }
            // String.valueOf turns a numeric id such as 12345 into "12345", and a missing id into
            // "null". The other fields are cast to String, and absent keys give null.
            callback.onSuccess(AuthUser.builder(String.valueOf(reply.get("id")), MRGSMyGames.SOCIAL_ID)
                    .withNickName((String) reply.get("nick"))
                    .withFirstName((String) reply.get("first_name"))
                    .withLastName((String) reply.get("last_name"))
                    .withBirthDate((String) reply.get("birthday"))
                    .withGender((String) reply.get("gender"))
                    .build());
        });
    }
}
