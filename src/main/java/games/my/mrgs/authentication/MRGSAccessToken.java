/*
 * Read-only view of a social login token: the token, an optional secret, the expiration, the
 * owning social id and the granted scopes.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface MRGSAccessToken {
    @NonNull
    String getAccessToken();

    @Nullable
    String getTokenSecret();

    long getExpirationDate();

    @NonNull
    String getSocialId();

    @NonNull
    List<String> getGrantedScopes();
}
