/*
 * Converts a Google Play Games Player into an MRGSUser tagged with the provider id google_games.
 */
package games.my.mrgs.authentication.googlegames.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.google.android.gms.games.Player;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class Utils {

    private Utils() {}

    @NonNull
    public static MRGSUser toMRGSUser(@NonNull Player player) {

        // A null image URI becomes an empty string, so the choice below never sees null.
        final String icon = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        final String hiResIcon = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";

        // Prefers the high-resolution image. With no hi-res URI but an icon URI, the icon is used;
        // with neither, the avatar URL is empty.
        final String avatarUrl = MRGSStringUtils.isNotEmpty(hiResIcon) ? hiResIcon : icon;

        return AuthUser
                .builder(player.getPlayerId(), "google_games")
                .withFullName(player.getDisplayName())
                .withAvatarUrl(avatarUrl)
                .build();
    }

}
