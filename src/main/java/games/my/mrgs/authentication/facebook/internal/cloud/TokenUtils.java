/*
 * Converts a Facebook SDK access token into the library's Token value: the token string, its
 * expiry in epoch seconds, and a copied permission list.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.facebook.AccessToken;

import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class TokenUtils {

    private TokenUtils() {
    }

    @NonNull
    public static Token from(@NonNull AccessToken token) {
        String accessToken = token.getToken();
        // Converts milliseconds to whole seconds, truncating, so 1999 ms gives 1.
        long expiredAt = token.getExpires().getTime() / 1000;

        List<String> permissions = new ArrayList<>(token.getPermissions());

        return new Token(accessToken, expiredAt, permissions);
    }
}
