/*
 * Flattens a user's profile fields plus the given social name into a Bundle under fixed string
 * keys.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSUser;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class UserUtils {

    private UserUtils() {}

    @NonNull
    public static Bundle toBundle(@NonNull final MRGSUser user, @NonNull final String social) {
        final Bundle bundle = new Bundle();
        bundle.putString("social", social);
        // Values go in exactly as the getters return them, so a missing field becomes a null entry
        // under its key rather than an absent key.
        bundle.putString("userId", user.getUserId());
        bundle.putString("name", user.getFullName());
        bundle.putString("nick", user.getNickName());
        bundle.putString("birthDate", user.getBirthDate());
        bundle.putString("gender", user.getGender());
        bundle.putString("avatarUrl", user.getAvatarUrl());
        return bundle;
    }
}
