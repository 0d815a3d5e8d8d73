package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Sign-In's status codes that the stand-in reports.
 */
public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignInStatusCodes() {
    }
}
