/*
 * Persists a single Token across launches. save marshals the token to parcel bytes, encodes them
 * with the key given at construction and writes them to one fixed file. load reverses those steps,
 * and clear deletes the file. Every call resolves the path again from
 * MRGSFileManager.getAuthPath(), and a storage can only read back what was saved with the same
 * encryptString.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * Keeps the Facebook token encoded in a fixed file under the auth directory, as AuthInfoStorage
 * does for the other networks.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class TokenStorage {
    private static final String FILE_NAME = "fb.dat";

    /**
     * Key bytes passed to both MRGS.encode and MRGS.decode, so save and load must share the same
     * string.
     */
    private final String encryptString;

    TokenStorage(@NonNull String encryptString) {
        this.encryptString = encryptString;
    }

    void save(@NonNull Token token) {
        // The token is marshalled first and then encoded; load undoes these steps in the reverse
        // order.
        byte[] encode = MRGS.encode(MRGSParcelableUtil.marshall(token), encryptString.getBytes());
        MRGSFileManager.writeFile(encode, getTokenFile());
    }

    /**
     * Empty when the file is missing, cannot be decoded, or fails to unmarshall.
     */
    @NonNull
    Optional<Token> load() {
        byte[] fileData = MRGSFileManager.readFile(getTokenFile());
        if (fileData == null) {
            return Optional.empty();
        }
        byte[] decode = MRGS.decode(fileData, encryptString.getBytes(), false);
        if (decode == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return Optional.empty();
        }
        try {
            // ofNullable means a null from unmarshall also gives an empty result rather than a
            // present null.
            return Optional.ofNullable(MRGSParcelableUtil.unmarshall(decode, Token.CREATOR));
        } catch (Exception e) {
            MRGSLog.error(e);
        }
        return Optional.empty();
    }

    void clear() {
        // The boolean from File.delete is ignored, so a missing file or a failed delete passes
        // silently.
        getTokenFile().delete();
    }

    private File getTokenFile() {
        return new File(MRGSFileManager.getAuthPath(), FILE_NAME);
    }
}
