/*
 * Deletes one game request by id through Graph.send, which runs the HTTP DELETE on a background
 * thread. The id is URL-encoded and used as the whole Graph path. The reply body is ignored, and
 * the callback is called from that background thread with success or with the error that Graph
 * built.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.Utility;

/**
 * Deletes a game request (Graph DELETE /{requestId}); answers on a worker thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeleteGameRequest {
    private final Token token;
    private final String requestId;

    public DeleteGameRequest(@NonNull Token token, @NonNull String requestId) {
        this.token = token;
        this.requestId = requestId;
    }

    public void execute(@NonNull MRGSSocial.GameRequestDeleteCallback callback) {
        Graph.send("DELETE", Graph.url(token, Utility.encodeUrl(requestId)), new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                // Any status below 400 counts as deleted. The body is never inspected, even when
                // it is empty.
                callback.onSuccess();
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
