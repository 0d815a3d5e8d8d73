// Stand-in for the Facebook SDK's AccessToken (the SDK is not served here): the signed-in account's token,
// as the cloud login sets it; only the members the SDK calls, and the constructor a run gives an account with.
package com.facebook;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    @Nullable
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(@NonNull String token, @NonNull String userId, @NonNull Collection<String> permissions, @NonNull Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = new HashSet<>(permissions);
        this.expires = expires;
    }

    @Nullable
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only holds the token in this static field, where the Facebook SDK also caches it in storage
     * and broadcasts the change.
     */
    public static synchronized void setCurrentAccessToken(@Nullable AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
