package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/**
 * Stand-in for Login with Amazon's AuthorizeListener: the outcome of an authorize request.
 */
public abstract class AuthorizeListener implements Listener<AuthorizeResult, AuthError> {
    public abstract void onCancel(AuthCancellation cancellation);
}
