package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

/**
 * Stand-in for Login with Amazon's User: the profile of the signed-in account. The run makes the
 * account that signs in with the public constructor.
 */
public final class User {
    private final String userId;
    private final String userName;
    private final String postalCode;

    public User(String userId, String userName, String postalCode) {
        this.userId = userId;
        this.userName = userName;
        this.postalCode = postalCode;
    }

    /**
     * Answers at once on the calling thread from the in-memory sign-in and ignores the context,
     * where Login with Amazon fetches the profile asynchronously.
     */
    public static void fetch(Context context, Listener<User, AuthError> listener) {
        User user = AuthorizationManager.signedIn;
        if (user == null) {
            listener.onError(new AuthError("No user is signed in.", AuthError.ERROR_TYPE.ERROR_ACCESS_DENIED));
        } else {
            listener.onSuccess(user);
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * This stub has no getUserEmail, which Login with Amazon's User offers.
     */
    public String getUserPostalCode() {
        return postalCode;
    }
}
