package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Sign-In's account: who signed in, the scopes granted, and the id token or
 * server auth code issued for the options of that sign-in (null when not asked for).
 */
public final class GoogleSignInAccount {
    private final String id;
    private final String displayName;
    private final String idToken;
    private final String serverAuthCode;
    private final Set<String> grantedScopes;

    GoogleSignInAccount(String id, String displayName, String idToken, String serverAuthCode, Set<String> grantedScopes) {
        this.id = id;
        this.displayName = displayName;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
        this.grantedScopes = grantedScopes;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }

    /**
     * A fresh set of new Scope objects on each call. Because Scope here has no equals,
     * contains(new Scope(uri)) on it is always false, unlike Play services, where scopes match by
     * URI.
     */
    public Set<Scope> getGrantedScopes() {
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String scope : grantedScopes) {
            scopes.add(new Scope(scope));
        }
        return scopes;
    }

    Set<String> grantedScopeNames() {
        return grantedScopes;
    }
}
