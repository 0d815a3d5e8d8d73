/*
 * Parcelable error with a domain, a code and a text. It is written and read in the same field
 * order so it survives passing between Android components.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Error of the SDK: a domain, a code and a text.
 */
public class MRGSError implements Parcelable {
    /**
     * Domain given to errors made with the public two-argument constructor.
     */
    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        this(MRGS_DOMAIN, code, text);
    }

    /**
     * Lets subclasses give a domain other than MRGS_DOMAIN.
     */
    protected MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.code = code;
        this.text = text;
    }

    protected MRGSError(Parcel in) {
        // Reads domain, code and text in the order writeToParcel writes them; changing one order
        // without the other mixes up the fields.
        this(in.readString(), in.readInt(), in.readString());
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order here must match the Parcel constructor above.
        dest.writeString(domain);
        dest.writeInt(code);
        dest.writeString(text);
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{domain='" + domain + "', code=" + code + ", text='" + text + "'}";
    }
}
