/*
 * Keeps one MRGSAuthInfo per storage instance in a file under the auth directory. save parcels the
 * info and encodes it with the key string's bytes, load reverses both steps, and clear deletes the
 * file. The Amazon and MyGames factories use different file names, so those two stores never share
 * a file. load returns empty when the file is missing, cannot be decoded or cannot be unparcelled.
 * It logs the decode failure and any exception raised while unparcelling.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AuthInfoStorage {
    private static final String AMAZON = "amzn.dat";
    private static final String MYGAMES = "mygames.dat";

    /**
     * Its bytes are passed as the key to MRGS.encode in save and to MRGS.decode in load.
     */
    private final String encryptString;
    private final String fileName;

    public static AuthInfoStorage createAmazonStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, AMAZON);
    }

    public static AuthInfoStorage createMyGamesStorage(String encryptString) {
        return new AuthInfoStorage(encryptString, MYGAMES);
    }

    private AuthInfoStorage(String encryptString, String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(MRGSAuthInfo token) {
        byte[] encode = MRGS.encode(MRGSParcelableUtil.marshall(token), encryptString.getBytes());
        MRGSFileManager.writeFile(encode, getTokenFile());
    }

    @NonNull
    public Optional<MRGSAuthInfo> load(final String socialId) {
        final byte[] fileData = MRGSFileManager.readFile(getTokenFile());
        if (fileData == null) {
            return Optional.empty();
        }
        final byte[] decode = MRGS.decode(fileData, encryptString.getBytes(), false);
        if (decode == null) {
            MRGSLog.error("TokenStorage can not decode token");
            return Optional.empty();
        }

        try {
            final MRGSAuthInfo authInfo = MRGSParcelableUtil.unmarshall(decode, MRGSAuthInfo.CREATOR);
            // The social id is not restored from the file: each load stamps the caller's socialId
            // onto the info it returns.
            if (authInfo != null) {
                authInfo.setSocialId(socialId);
            }
            return Optional.ofNullable(authInfo);
        } catch (Exception e) {
            MRGSLog.error(e);
        }
        return Optional.empty();
    }

    public void clear() {
        getTokenFile().delete();
    }

    private File getTokenFile() {
        File authDir = new File(MRGSFileManager.getAuthPath());
        return new File(authDir, fileName);
    }
}
