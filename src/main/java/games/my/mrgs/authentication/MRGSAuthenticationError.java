/*
 * Error codes of the authentication module, each with a text.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

/**
 * Error codes of the authentication module; an MRGSError from a provider carries one of these codes.
 */
public enum MRGSAuthenticationError {
    /**
     * Codes start at 1, so code is always ordinal plus 1; compare error codes with code, not with
     * the ordinal.
     */
    API_ERROR(1, "API error."),
    BROWSER_NOT_FOUND(2, "No browser supporting Custom Tabs found."),
    USER_CANCELED(3, "User canceled."),
    NO_CONNECTION(4, "No internet connection."),
    NOT_LOGGED_IN(5, "User is not logged in."),
    NOT_AVAILABLE(6, "Not available.");

    public final int code;
    @NonNull
    public final String description;

    MRGSAuthenticationError(int code, @NonNull String description) {
        this.code = code;
        this.description = description;
    }
}
