package com.amazon.identity.auth.device.api.authorization;

/**
 * Stand-in for Login with Amazon's AuthCancellation: the user closed the sign-in page.
 */
public final class AuthCancellation {
    /**
     * Carries no cause or description here, unlike Login with Amazon's AuthCancellation.
     */
    AuthCancellation() {
    }
}
