/*
 * Compares an MRGSAuthInfo's expirationDate with MRGS.timeUnix, treating a date of zero or less as
 * never expiring.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.MRGSAuthInfo;

import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AuthInfoUtils {

    /**
     * Five minutes in seconds, 300: the window in which a token counts as almost expired.
     */
    private static final long MIN_EXPIRED_TIME = TimeUnit.MINUTES.toSeconds(5);

    public static boolean isExpired(@NonNull MRGSAuthInfo authInfo) {
        long expirationDate = authInfo.expirationDate();
        return expirationDate > 0L && expirationDate <= MRGS.timeUnix();
    }

    public static boolean isAlmostExpired(@NonNull MRGSAuthInfo authInfo) {
        // Example: a token expiring 240 s from now gives 240 <= 300, so it is almost expired. An
        // already expired date also returns true.
        return authInfo.expirationDate() > 0L && (authInfo.expirationDate() - MRGS.timeUnix() <= MIN_EXPIRED_TIME);
    }

    private AuthInfoUtils() { }
}
