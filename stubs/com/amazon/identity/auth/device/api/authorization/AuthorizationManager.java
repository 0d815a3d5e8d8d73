package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Login with Amazon's AuthorizationManager, in memory: the signed-in account, the
 * scopes it granted and the authorize request waiting for the user. The run plays the user on the
 * sign-in page with {@link #answer} (the stand-in's own member).
 */
public final class AuthorizationManager {
    private static final AtomicInteger issued = new AtomicInteger();
    static volatile User signedIn;
    private static final Set<String> granted = new HashSet<>();
    private static AuthorizeRequest pending;

    private AuthorizationManager() {
    }

    /**
     * Opens the sign-in page; the outcome reaches the request context's listener when the run
     * answers.
     */
    public static synchronized void authorize(AuthorizeRequest request) {
        // Only stores the request: no page opens and no listener hears anything until answer runs,
        // and a later authorize silently replaces one still waiting.
        pending = request;
    }

    /**
     * The user on the sign-in page signs in as {@code user} (granting the scopes asked for), or
     * cancels when it is null. The waiting request's listener gets the outcome.
     */
    public static void answer(User user) {
        AuthorizeRequest request;
        synchronized (AuthorizationManager.class) {
            request = pending;
            pending = null;
            if (request == null) {
                throw new IllegalStateException("no sign-in page is open");
            }
            if (user != null) {
                if (signedIn == null || !signedIn.getUserId().equals(user.getUserId())) {
                    granted.clear();
                }
                signedIn = user;
                granted.addAll(request.scopes);
            }
        }
        if (user == null) {
            request.context.getListener().onCancel(new AuthCancellation());
        } else {
            request.context.getListener().onSuccess(new AuthorizeResult(issueToken(user)));
        }
    }

    /**
     * A new access token when the signed-in account granted every scope asked for, else a result
     * without a token.
     */
    public static void getToken(Context context, Scope[] scopes, Listener<AuthorizeResult, AuthError> listener) {
        User user;
        synchronized (AuthorizationManager.class) {
            user = signedIn;
            for (Scope scope : Arrays.asList(scopes)) {
                if (!granted.contains(scope.getName())) {
                    user = null;
                }
            }
        }
        // Issues a fresh token on every call, where Login with Amazon hands back its cached token
        // until it expires; the context is ignored.
        listener.onSuccess(new AuthorizeResult(user == null ? null : issueToken(user)));
    }

    public static void signOut(Context context, Listener<Void, AuthError> listener) {
        synchronized (AuthorizationManager.class) {
            signedIn = null;
            granted.clear();
        }
        listener.onSuccess(null);
    }

    private static String issueToken(User user) {
        return "amzn-token." + user.getUserId() + "." + issued.incrementAndGet();
    }
}
