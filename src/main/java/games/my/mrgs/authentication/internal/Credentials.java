package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/**
 * A mutable holder filled in through setters. Only socialId is fixed at creation. userId, user and
 * authInfo stay null until they are set.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class Credentials implements MRGSCredentials {

    private final String socialId;
    private String userId;
    private MRGSUser user;
    private MRGSAuthInfo authInfo;

    public Credentials(@NonNull String socialId) {
        this.socialId = socialId;
    }

    /**
     * Returns game social identifier.
     *
     * @return game social identifier.
     */
    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    /**
     * Returns unique user identifier at the game side.
     *
     * @return unique user identifier at the game side.
     */
    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * Sets unique user identifier at the game side.
     *
     * @param userId unique user identifier
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Returns user entity at the game side.
     *
     * @return user entity.
     */
    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }


    /**
     * Please use {@link MRGSCredentials#getAccessToken()} instead.
     *
     * @see MRGSCredentials#getAccessToken()
     */
    @Deprecated
    @Override
    public MRGSAuthInfo getAuthInfo() {
        return authInfo;
    }

    /**
     * Returns access token.
     *
     * @return MRGS access token.
     */
    @Override
    public MRGSAccessToken getAccessToken() {
        // The token is derived from the current authInfo at call time, so it reflects the latest
        // setAuthInfo.
        return MRGSAccessTokenImpl.from(authInfo);
    }

    /**
     * Sets access token.
     *
     * @param authInfo auth info
     */
    public void setAuthInfo(MRGSAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSCredentials{" +
                "socialId=" + socialId +
                ", userId='" + userId + '\'' +
                ", user=" + user +
                ", accessToken=" + authInfo +
                '}';
    }
}
