package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Scope: an OAuth scope named by its URI (or a short name such as "profile").
 */
public final class Scope {
    private final String scopeUri;

    /**
     * No equals or hashCode here, unlike Play services' Scope, which compares by URI.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }
}
