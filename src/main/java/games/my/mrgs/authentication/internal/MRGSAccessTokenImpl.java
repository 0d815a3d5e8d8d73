/*
 * Holds a snapshot of an auth info's token, secret, expiry, scopes and social id, each read once
 * in the private constructor. The from method is the only way to build one, and it maps a null
 * auth info to a null token. The strings and the expiry captured then do not follow later
 * reassignments inside the auth info.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSAccessTokenImpl implements MRGSAccessToken {

    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    private final List<String> grantedScopes;
    private final String socialId;

    private MRGSAccessTokenImpl(@NonNull MRGSAuthInfo authInfo) {
        accessToken = authInfo.accessToken();
        tokenSecret = authInfo.tokenSecret();
        expirationDate = authInfo.expirationDate();
        grantedScopes = authInfo.getGrantedScopes();
        socialId = authInfo.socialId();
    }

    @Nullable
    public static MRGSAccessToken from(@Nullable MRGSAuthInfo authInfo) {
        // Null passes through unchanged, so a caller gets null instead of a token object with
        // empty fields.
        return (authInfo != null) ? new MRGSAccessTokenImpl(authInfo) : null;
    }

    @NonNull
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public String getTokenSecret() {
        return tokenSecret;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    @NonNull
    public String getSocialId() {
        return socialId;
    }

    @NonNull
    @Override
    public String toString() {
        // A null secret or social id prints as the word null, since string concatenation turns a
        // null reference into that text.
        return "MRGSAccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", tokenSecret='" + tokenSecret + '\'' +
                ", expirationDate=" + expirationDate +
                ", grantedScopes=" + grantedScopes +
                ", socialId=" + socialId +
                '}';
    }
}
