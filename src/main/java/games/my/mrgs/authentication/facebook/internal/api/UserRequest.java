/*
 * Fetches one Graph user with the shared field list and parses the reply with
 * FacebookUtils.parseUser. The one-argument constructor fetches the token owner. Unlike the
 * sibling requests, it hands both outcomes to MRGSThreadUtil.invokeInUiThread itself, so callers
 * need no extra thread hop.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.UiThread;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * Loads a user (the token's own by default) from the Graph; answers on the UI thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UserRequest {
    private final Token token;
    private final String userId;

    public UserRequest(@NonNull Token token) {
        // me is the Graph alias for the token owner, so no id is needed for the signed-in user.
        this(token, "me");
    }

    public UserRequest(@NonNull Token token, @NonNull String userId) {
        this.token = token;
        this.userId = userId;
    }

    public void execute(@NonNull UserRequestCallback callback) {
        Graph.send("GET", Graph.url(token, userId, "fields", Graph.USER_FIELDS), new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                // Parsing happens on the worker thread, and only the finished user is posted. An
                // empty or malformed body is parsed from an empty map rather than reported as an
                // error.
                MRGSUser user = FacebookUtils.parseUser(Graph.json(body), token.isGameLogin());
                MRGSThreadUtil.invokeInUiThread(() -> callback.onSuccess(user));
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                MRGSThreadUtil.invokeInUiThread(() -> callback.onError(error));
            }
        });
    }

    public interface UserRequestCallback {
        @UiThread
        void onSuccess(@NonNull MRGSUser user);

        @UiThread
        void onError(@NonNull MRGSError error);
    }
}
