/*
 * Holds an immutable set of profile strings for a user of a social network, created through
 * Builder or read back from a Parcel. Builder.build checks the two ids and turns each missing
 * optional field into an empty string, so the getters of a built user never return null. Each
 * field has a get-prefixed accessor and a short accessor that read the same value, except
 * avatarUrl, which has only a getter. The object round-trips through writeToParcel and the Parcel
 * constructor, and equality and hashing use only userId.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthUser implements MRGSUser {

    /**
     * Rebuilds users from parcels through the Parcel constructor. It is typed as MRGSUser, so
     * results and arrays serve the interface.
     */
    public static final Parcelable.Creator<MRGSUser> CREATOR = new Parcelable.Creator<MRGSUser>() {
        @Override
        public MRGSUser createFromParcel(Parcel source) {
            return new AuthUser(source);
        }

        @Override
        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    /**
     * Every field is final and set once, either by the Builder or from a Parcel.
     */
    private final String userId;
    private final String nickName;
    private final String firstName;
    private final String fullName;
    private final String lastName;
    private final String middleName;
    private final String birthDate;
    private final String gender;
    private final String avatarUrl;
    private final String location;
    private final String socialId;

    /**
     * Copies the Builder's values as they stand, so it relies on build having already replaced
     * nulls with empty strings.
     */
    private AuthUser(@NonNull Builder builder) {
        userId = builder.userId;
        nickName = builder.nickName;
        firstName = builder.firstName;
        lastName = builder.lastName;
        middleName = builder.middleName;
        fullName = builder.fullName;
        birthDate = builder.birthDate;
        gender = builder.gender;
        avatarUrl = builder.avatarUrl;
        location = builder.location;
        socialId = builder.socialId;
    }

    /**
     * @hide
     */
    protected AuthUser(Parcel in) {
        // Reads fields in the order writeToParcel writes them, which is not the declaration order:
        // fullName comes before firstName, and location comes before gender.
        userId = in.readString();
        nickName = in.readString();
        fullName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        middleName = in.readString();
        birthDate = in.readString();
        location = in.readString();
        gender = in.readString();
        avatarUrl = in.readString();
        // A parcel written before socialId was added ends here and gives an empty socialId.
        final String social = in.readString();
        socialId = social != null ? social : "";
    }

    /**
     * The only public way to create a user. Both ids are required here and validated in build.
     */
    @NonNull
    public static Builder builder(@NonNull String userId, @NonNull String socialId) {
        return new Builder(userId, socialId);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String userId() {
        return userId;
    }

    @NonNull
    @Override
    public String getNickName() {
        return nickName;
    }

    @NonNull
    @Override
    public String nick() {
        return nickName;
    }

    @NonNull
    @Override
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    @Override
    public String firstName() {
        return firstName;
    }

    @NonNull
    @Override
    public String getLastName() {
        return lastName;
    }

    @NonNull
    @Override
    public String lastName() {
        return lastName;
    }

    @NonNull
    @Override
    public String getMiddleName() {
        return middleName;
    }

    @NonNull
    @Override
    public String middleName() {
        return middleName;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullName;
    }

    @NonNull
    @Override
    public String fullName() {
        return fullName;
    }

    @NonNull
    @Override
    public String getDisplayName() {
        // Tries fullName first, then first and last name, then the nickname, then a fixed
        // fallback. Example: an empty fullName with firstName "X" and lastName "Y" gives "X Y".
        // With lastName empty it gives "X". With fullName, firstName and nickName all empty it
        // gives "No Name".
        if (MRGSStringUtils.isNotEmpty(fullName)) {
            return fullName;
        }
        if (MRGSStringUtils.isNotEmpty(firstName)) {
            return MRGSStringUtils.isNotEmpty(lastName) ? (firstName + " " + lastName) : firstName;
        }
        if (MRGSStringUtils.isNotEmpty(nickName)) {
            return nickName;
        }
        return "No Name";
    }

    @NonNull
    @Override
    public String displayName() {
        // Gives the same result as getDisplayName, computed again on each call.
        return getDisplayName();
    }

    @NonNull
    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @NonNull
    @Override
    public String birthDate() {
        return birthDate;
    }

    @NonNull
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String getLocation() {
        return location;
    }

    @NonNull
    @Override
    public String location() {
        return location;
    }

    @NonNull
    @Override
    public String getGender() {
        return gender;
    }

    @NonNull
    @Override
    public String gender() {
        return gender;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @NonNull
    @Override
    public String socialId() {
        return socialId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    /**
     * @hide
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout read by the Parcel constructor. Adding a field
        // means changing both places the same way.
        dest.writeString(userId);
        dest.writeString(nickName);
        dest.writeString(fullName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(middleName);
        dest.writeString(birthDate);
        dest.writeString(location);
        dest.writeString(gender);
        dest.writeString(avatarUrl);
        dest.writeString(socialId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so another MRGSUser implementation with the same userId
        // is not equal.
        if (o == null || getClass() != o.getClass()) return false;

        AuthUser that = (AuthUser) o;

        // Only userId counts. Two users with different names or socialId but the same userId are
        // equal, and hashCode follows the same rule.
        return userId.equals(that.userId);
    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Lists every field. socialId is printed without the quotes that the other values get.
        return "MRGSUser{" +
                "userId='" + userId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", fullName='" + fullName + '\'' +
                ", birthDate='" + birthDate + '\'' +
                ", gender='" + gender + '\'' +
                ", avatarUrl='" + avatarUrl + '\'' +
                ", location='" + location + '\'' +
                ", socialId=" + socialId +
                '}';
    }

    /**
     * Takes the two required ids up front and the optional fields through chained setters, each of
     * which returns this. Nothing is checked until build.
     */
    public static final class Builder {
        /**
         * Required values fixed at construction. build rejects them if they are empty.
         */
        private final String userId;
        private final String socialId;

        /**
         * Optional fields start as null and may be set back to null. build turns any null into an
         * empty string.
         */
        private String nickName;
        private String firstName;
        private String lastName;
        private String middleName;
        private String fullName;
        private String birthDate;
        private String gender;
        private String avatarUrl;
        private String location;

        private Builder(@NonNull String userId, @NonNull String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        @NonNull
        public Builder withNickName(@Nullable String nickName) {
            this.nickName = nickName;
            return this;
        }

        @NonNull
        public Builder withFirstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        @NonNull
        public Builder withLastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        @NonNull
        public Builder withMiddleName(@Nullable String middleName) {
            this.middleName = middleName;
            return this;
        }

        @NonNull
        public Builder withFullName(@Nullable String fullName) {
            this.fullName = fullName;
            return this;
        }

        @NonNull
        public Builder withBirthDate(@Nullable String birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        @NonNull
        public Builder withGender(@Nullable String gender) {
            this.gender = gender;
            return this;
        }

        @NonNull
        public Builder withAvatarUrl(@Nullable String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        @NonNull
        public Builder withLocation(@Nullable String location) {
            this.location = location;
            return this;
        }

        @NonNull
        public MRGSUser build() {
            // Both ids go through the same non-empty check before any defaults are applied.
            Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty");
            Preconditions.checkStringNotEmpty(socialId, "socialId cannot be null");
            // Empty-string defaults keep nulls out of the @NonNull getters and out of the parcel
            // for built users. An empty value also makes getDisplayName skip that field.
            if (nickName == null) {
                nickName = "";
            }
            if (firstName == null) {
                firstName = "";
            }
            if (lastName == null) {
                lastName = "";
            }
            if (middleName == null) {
                middleName = "";
            }
            if (fullName == null) {
                fullName = "";
            }
            if (birthDate == null) {
                birthDate = "";
            }
            if (gender == null) {
                gender = "";
            }
            if (avatarUrl == null) {
                avatarUrl = "";
            }
            if (location == null) {
                location = "";
            }
            // build overwrites this Builder's nulls with empty strings, so calling build again on
            // the same Builder gives users with the same values.
            return new AuthUser(this);
        }
    }
}
