/*
 * Exchanges the current token for an extended one by sending the app id and the
 * fb_extend_sso_token grant to oauth/access_token. On success the same Token object is updated in
 * place with Token.refresh and then passed to the callback, so every holder of that instance sees
 * the new values. Errors pass through unchanged, and both outcomes are delivered on Graph's worker
 * thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.mobile.data.FacebookLogin;

/**
 * Refreshes a token (Graph oauth/access_token, grant fb_extend_sso_token) and applies the reply to
 * it with Token.refresh; answers on a worker thread. A refused token is an API error.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TokenRequest {
    private final String facebookAppId;
    private final Token token;

    public TokenRequest(@NonNull String facebookAppId, @NonNull Token token) {
        this.facebookAppId = facebookAppId;
        this.token = token;
    }

    public void execute(@NonNull FacebookLogin callback) {
        // Graph.url also adds the current token as access_token, so the token being extended
        // authorizes its own exchange.
        String url = Graph.url(token, "oauth/access_token", "grant_type", "fb_extend_sso_token", "client_id", facebookAppId);
        Graph.send("GET", url, new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                token.refresh(Graph.json(body));
                callback.onSuccess(token);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
