package games.my.mrgs.authentication;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Parcelable, so users can travel in Bundles and Intents. Every getter is non-null, so an absent
 * field must still yield a string.
 */
public interface MRGSUser extends Parcelable {
    @Deprecated
    @NonNull String socialId();

    /**
     * User IDs are unique and persistent for a given user.
     * @return the current user's user ID.
     */
    @Deprecated
    @NonNull String userId();

    /**
     * The deprecated accessors match the get-prefixed ones below. nick maps to getNickName.
     */
    @Deprecated
    @NonNull String fullName();

    @Deprecated
    @NonNull String firstName();

    @Deprecated
    @NonNull String lastName();

    @Deprecated
    @NonNull String middleName();

    @Deprecated
    @NonNull String nick();

    @Deprecated
    @NonNull String displayName();

    @Deprecated
    @NonNull String gender();

    @Deprecated
    @NonNull String birthDate();

    @Deprecated
    @NonNull String location();

    /**
     * Get social id of user.
     * This value depends on the social network in which the user signs in to the game.
     * @return the current user's social id.
     */
    @NonNull String getSocialId();

    /**
     * User IDs are unique and persistent for a given user.
     * @return the current user's user ID.
     */
    @NonNull String getUserId();

    @NonNull String getFullName();

    @NonNull String getFirstName();

    @NonNull
    String getLastName();

    @NonNull String getMiddleName();

    @NonNull String getNickName();

    @NonNull String getDisplayName();

    @NonNull String getGender();

    @NonNull String getBirthDate();

    @NonNull String getLocation();

    /**
     * Get url of user avatar.
     * @return avatar url.
     */
    @NonNull String getAvatarUrl();
}
