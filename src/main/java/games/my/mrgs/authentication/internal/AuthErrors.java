/*
 * Builds the MRGSError values that the authentication code reports. Each one pairs a code from
 * MRGSAuthenticationError with that entry's own description, a fixed message or a message supplied
 * by the caller.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

/**
 * FOR INTERNAL USE ONLY.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AuthErrors {

    @NonNull
    public static MRGSError apiError(@NonNull String e) {
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, e);
    }

    @NonNull
    public static MRGSError browserNotFound() {
        return new MRGSError(MRGSAuthenticationError.BROWSER_NOT_FOUND.code, MRGSAuthenticationError.BROWSER_NOT_FOUND.description);
    }

    @NonNull
    public static MRGSError canceled() {
        return new MRGSError(MRGSAuthenticationError.USER_CANCELED.code, MRGSAuthenticationError.USER_CANCELED.description);
    }

    @NonNull
    public static MRGSError noInternetConnection() {
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, MRGSAuthenticationError.NO_CONNECTION.description);
    }

    @NonNull
    public static MRGSError notLoggedIn() {
        return new MRGSError(MRGSAuthenticationError.NOT_LOGGED_IN.code, MRGSAuthenticationError.NOT_LOGGED_IN.description);
    }

    /**
     * The network name passed in becomes the whole error message, under the NOT_AVAILABLE code.
     */
    @NonNull
    public static MRGSError notSupported(@NonNull String socialNetwork) {
        return new MRGSError(MRGSAuthenticationError.NOT_AVAILABLE.code, socialNetwork);
    }

    /**
     * A timeout carries the NO_CONNECTION code, so only its message tells it apart from
     * noInternetConnection.
     */
    @NonNull
    public static MRGSError timeoutError() {
        return new MRGSError(MRGSAuthenticationError.NO_CONNECTION.code, "Timeout error.");
    }

    /**
     * Reported under the generic API_ERROR code, like apiError, but with a fixed message.
     */
    @NonNull
    public static MRGSError activityNotAttached() {
        return new MRGSError(MRGSAuthenticationError.API_ERROR.code, "Activity is not attached.");
    }
}
