/*
 * Deprecated holder for a social login token, secret, expiration, social id and granted scopes,
 * which can be written to a Parcel or a Bundle. writeToParcel and the Parcel constructor must keep
 * the same field order. The social id is not parcelled and comes back as an empty string. The
 * Bundle form leaves out both the social id and the scopes.
 */
package games.my.mrgs.authentication;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.List;

@Deprecated
@SuppressWarnings({"unused", "deprecation"})
public final class MRGSAuthInfo implements Parcelable {
    // The token fields are final; after construction, only mSocialId and the contents of the scope
    // list can change.
    private final String mAccessToken;
    private final String mTokenSecret;
    private final long mExpirationDate;

    private final ArrayList<String> mGrantedScopes;
    private String mSocialId;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public MRGSAuthInfo(String socialId, String accessToken, String secret, long expirationDate) {
        mSocialId = socialId;
        mAccessToken = accessToken;
        mTokenSecret = secret;
        mExpirationDate = expirationDate;
        // Starts with no scopes; setGrantedScopes fills them in later.
        mGrantedScopes = new ArrayList<>();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    protected MRGSAuthInfo(Parcel in) {
        // Objects read from a Parcel always have an empty social id, so "abc" before writing reads
        // back as "".
        mSocialId = "";
        mAccessToken = in.readString();
        mTokenSecret = in.readString();
        mExpirationDate = in.readLong();
        // Reading this int keeps the Parcel cursor aligned with the value writeToParcel puts in
        // the same slot, so the scope list that follows is read correctly.
        in.readInt(); // Placeholder value, ignored.
        mGrantedScopes = in.createStringArrayList();
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void setGrantedScopes(List<String> grantedScopes) {
        // Replaces rather than appends: the previous scopes are cleared before the new ones are
        // added.
        mGrantedScopes.clear();
        mGrantedScopes.addAll(grantedScopes);
    }

    public List<String> getGrantedScopes() {
        // Returns the internal list itself, so changes a caller makes to it also change this
        // object's scopes.
        return mGrantedScopes;
    }

    public String socialId() {
        return mSocialId;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setSocialId(String socialId) {
        mSocialId = socialId;
    }

    public String accessToken() {
        return mAccessToken;
    }

    public String tokenSecret() {
        return mTokenSecret;
    }

    public long expirationDate() {
        return mExpirationDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAccessToken);
        dest.writeString(mTokenSecret);
        dest.writeLong(mExpirationDate);
        dest.writeInt(-1); // Placeholder in place of mSocialId, which is not written.
        dest.writeStringList(mGrantedScopes);
    }

    // Parcelable factory; createFromParcel reads fields in the order writeToParcel wrote them.
    public static final Creator<MRGSAuthInfo> CREATOR = new Creator<MRGSAuthInfo>() {
        @Override
        public MRGSAuthInfo createFromParcel(Parcel in) {
            return new MRGSAuthInfo(in);
        }

        @Override
        public MRGSAuthInfo[] newArray(int size) {
            return new MRGSAuthInfo[size];
        }
    };

    // Only the three token fields go into the Bundle; the social id and scopes are left out.
    public Bundle toBundle() {
        Bundle outState = new Bundle();
        outState.putString("accessToken", accessToken());
        outState.putString("tokenSecret", tokenSecret());
        outState.putLong("expirationDate", expirationDate());
        return outState;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSAuthInfo{"
            + "mAccessToken='"
            + mAccessToken
            + '\''
            + ", mTokenSecret='"
            + mTokenSecret
            + '\''
            + ", mExpirationDate="
            + mExpirationDate
            + ", mSocialId="
            + mSocialId
            + ", mGrantedScopes="
            + mGrantedScopes
            + '}';
    }
}
