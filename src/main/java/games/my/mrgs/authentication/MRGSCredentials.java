/*
 * Bundle of one login's social id, user id, user profile and access token, with the older
 * MRGSAuthInfo form kept as deprecated.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

public interface MRGSCredentials {
    @NonNull String getSocialId();

    String getUserId();

    MRGSUser getUser();

    /**
     * @deprecated Use {@link MRGSAccessToken} instead.
     */
    @Deprecated
    MRGSAuthInfo getAuthInfo();

    MRGSAccessToken getAccessToken();
}
