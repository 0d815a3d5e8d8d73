/*
 * Fetches the token owner's friends from the Graph me/friends edge with the shared user field list
 * and turns each entry into an MRGSUser with FacebookUtils.parseUser. Graph.send makes the call
 * off the caller's thread, and both outcomes reach FriendsRequestCallback from that worker thread.
 * Posting to the UI thread is left to whoever calls execute.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the token owner's friends (Graph me/friends, which needs user_friends); answers on a worker
 * thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FriendsRequest {
    private final Token token;

    public FriendsRequest(@NonNull Token token) {
        this.token = token;
    }

    public void execute(@NonNull FriendsRequestCallback callback) {
        Graph.send("GET", Graph.url(token, "me/friends", "fields", Graph.USER_FIELDS), new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                // A body that is not JSON, or that has no data array, is treated as an empty list.
                // Success is then reported with zero friends rather than as an error.
                Object data = Graph.json(body).get("data");
                List<MRGSUser> friends = new ArrayList<>();
                for (Object friend : data instanceof MRGSList ? (MRGSList) data : new MRGSList()) {
                    // Each array element is cast to MRGSMap. The token's game-login flag is handed
                    // on so parsing matches the kind of login.
                    friends.add(FacebookUtils.parseUser((MRGSMap) friend, token.isGameLogin()));
                }
                callback.onSuccess(friends);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }
}
