/*
 * Reads the game requests addressed to the token owner from me/apprequests and hands back the raw
 * data array without parsing its entries. The GET runs through Graph.send on a background thread,
 * and the callback is called from that thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;

/**
 * Loads the game requests sent to the token owner (Graph me/apprequests); answers on a worker
 * thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GameRequests {
    private final Token token;

    public GameRequests(@NonNull Token token) {
        this.token = token;
    }

    public void execute(@NonNull MRGSSocial.GameRequestCallback callback) {
        Graph.send("GET", Graph.url(token, "me/apprequests"), new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                Object data = Graph.json(body).get("data");
                // A missing or non-array data field gives an empty MRGSList, so the callback never
                // receives null.
                callback.onSuccess(data instanceof MRGSList ? (MRGSList) data : new MRGSList());
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
