/*
 * Turns the response map of the integration check into a read-only set of flags plus one string.
 * The constructor reads every value once with a default, so a missing key means false or an empty
 * string. fromMap is the entry point that wraps the constructor, and the getters just return the
 * stored fields.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CheckIntegrationResult {
    private static final int FALSE_DEFAULT = 0;

    static final String INVALID_PLATFORM_KEY = "ivalid_platform";

    static final String EMPTY_PAYMENTS_SECRET_KEY = "empty_payments_secret";

    static final String EMPTY_NOTIFICATIONS_CERTIFICATE_KEY = "empty_notifications_certificate";

    static final String  INVALID_PAYMENTS_SETTINGS_KEY = "invalid_payments_settings";

    static final String INVALID_MY_GAMES_CLIENT_ID = "invalid_mygames_client_id";

    private final boolean isInvalidPlatform;
    private final boolean isEmptyPaymentsSecret;
    private final boolean isEmptyNotificationsCertificate;

    @NonNull
    private final String invalidPaymentsSettings;

    private final boolean isInvalidMyGamesClientId;

    CheckIntegrationResult(@NonNull final MRGSMap map) {
        // Any nonzero integer counts as true, so 1 or 2 gives true, while 0 or an absent key gives
        // false.
        isInvalidPlatform = (int) map.get(INVALID_PLATFORM_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        isEmptyPaymentsSecret = (int) map.get(EMPTY_PAYMENTS_SECRET_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        isEmptyNotificationsCertificate = (int) map.get(EMPTY_NOTIFICATIONS_CERTIFICATE_KEY, FALSE_DEFAULT) != FALSE_DEFAULT;
        // An absent key yields an empty string rather than null, which keeps the NonNull field
        // filled.
        invalidPaymentsSettings = (String) map.get(INVALID_PAYMENTS_SETTINGS_KEY, "");

        //  Значение может прийти как Boolean, так и как Integer
        final Object invalidIdValue = map.get(INVALID_MY_GAMES_CLIENT_ID, null);
        if (invalidIdValue instanceof Boolean) {
            isInvalidMyGamesClientId = (boolean) invalidIdValue;
        } else if (invalidIdValue instanceof Integer) {
            // Reads the key again with 0 as the default; since the value is already known to be an
            // Integer, 1 gives true and 0 gives false.
            isInvalidMyGamesClientId = (int) map.get(INVALID_MY_GAMES_CLIENT_ID, FALSE_DEFAULT) != FALSE_DEFAULT;
        } else {
            // An absent key or any other value type, such as a string, leaves the flag false.
            isInvalidMyGamesClientId = false;
        }
    }

    @NonNull
    public static CheckIntegrationResult fromMap(@NonNull final MRGSMap map) {
        return new CheckIntegrationResult(map);
    }

    public boolean isInvalidPlatform() {
        return isInvalidPlatform;
    }

    public boolean isEmptyPaymentsSecret() {
        return isEmptyPaymentsSecret;
    }

    public boolean isEmptyNotificationsCertificate() {
        return isEmptyNotificationsCertificate;
    }

    public boolean isInvalidMyGamesClientId() {
        return isInvalidMyGamesClientId;
    }

    @NonNull
    public String getInvalidPaymentsSettings() {
        return invalidPaymentsSettings;
    }
}
