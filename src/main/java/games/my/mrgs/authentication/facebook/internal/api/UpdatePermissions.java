/*
 * Reads me/permissions for the token and keeps only the permission names whose status is granted,
 * dropping declined or other statuses. The GET runs through Graph.send, and PermissionsCallback is
 * called on that background thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the permissions granted to a token (Graph me/permissions, entries with status "granted");
 * answers on a worker thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UpdatePermissions {
    private final Token token;

    public UpdatePermissions(@NonNull Token token) {
        this.token = token;
    }

    public void execute(@NonNull PermissionsCallback callback) {
        Graph.send("GET", Graph.url(token, "me/permissions"), new Graph.Reply() {
            @Override
            public void onSuccess(@NonNull byte[] body) {
                Object data = Graph.json(body).get("data");
                List<String> granted = new ArrayList<>();
                // Missing or non-array data gives an empty list, which is still reported as
                // success.
                for (Object entry : data instanceof MRGSList ? (MRGSList) data : new MRGSList()) {
                    // The constant is compared first, so an entry without a status is skipped
                    // instead of throwing.
                    if ("granted".equals(((MRGSMap) entry).get("status"))) {
                        // Names keep the reply's order. A granted entry without a permission name
                        // adds null to the list.
                        granted.add((String) ((MRGSMap) entry).get("permission"));
                    }
                }
                callback.onSuccess(granted);
            }

            @Override
            public void onError(@NonNull MRGSError error) {
                callback.onError(error);
            }
        });
    }

    public interface PermissionsCallback {
        void onSuccess(@NonNull List<String> permissions);

        void onError(MRGSError error);
    }
}
