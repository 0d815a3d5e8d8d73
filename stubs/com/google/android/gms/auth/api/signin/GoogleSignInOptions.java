package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Google Sign-In's options: the scopes asked for and the client ids for which an id
 * token or a server auth code is wanted.
 */
public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().requestScopes(new Scope("profile")).build();
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN =
            new Builder().requestScopes(new Scope("https://www.googleapis.com/auth/games_lite")).build();

    final Set<String> scopes;
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    private GoogleSignInOptions(Builder builder) {
        scopes = Collections.unmodifiableSet(new LinkedHashSet<>(builder.scopes));
        idTokenClientId = builder.idTokenClientId;
        serverAuthCodeClientId = builder.serverAuthCodeClientId;
    }

    public static final class Builder {
        private final Set<String> scopes = new LinkedHashSet<>();
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        /**
         * Private here, so callers must start from DEFAULT_SIGN_IN, DEFAULT_GAMES_SIGN_IN or other
         * options, where Google Sign-In's no-argument Builder is public.
         */
        private Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            scopes.addAll(options.scopes);
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        public Builder requestIdToken(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            serverAuthCodeClientId = serverClientId;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope.getScopeUri());
            for (Scope s : scopes) {
                this.scopes.add(s.getScopeUri());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
