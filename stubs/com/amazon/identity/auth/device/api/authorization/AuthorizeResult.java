package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon's AuthorizeResult: the access token issued, or null.
 */
public final class AuthorizeResult {
    private final String accessToken;

    /**
     * Carries only the access token here; Login with Amazon's result also carries the user and the
     * authorization code.
     */
    AuthorizeResult(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
