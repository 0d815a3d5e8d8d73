package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

/**
 * Stand-in for Login with Amazon's RequestContext: holds the listener that authorize requests
 * made with this context report to.
 */
public final class RequestContext {
    private AuthorizeListener listener;

    private RequestContext() {
    }

    public static RequestContext create(Context context) {
        return new RequestContext();
    }

    public void registerListener(AuthorizeListener listener) {
        this.listener = listener;
    }

    public AuthorizeListener getListener() {
        return listener;
    }
}
