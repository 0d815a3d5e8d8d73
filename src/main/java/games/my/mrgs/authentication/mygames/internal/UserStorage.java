/*
 * Persists a single MRGSUser across launches. save marshals the user, encodes it with the key
 * given at construction and writes one fixed file. load decodes and unmarshalls it with
 * AuthUser.CREATOR, then rebuilds an AuthUser under MRGSMyGames.SOCIAL_ID, and clear deletes the
 * file. A storage reads back only what was saved with the same key.
 */
package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

/**
 * Keeps the logged-in MyGames user encoded in a fixed file under the auth directory, like
 * AuthInfoStorage keeps the token. The parcel drops the social id, so load puts "mygames" back.
 */
final class UserStorage {
    private static final String MYGAMES = "mygames_user.dat";

    private final String encryptString;

    /**
     * The only way to build a UserStorage; it passes the key through unchanged.
     */
    static UserStorage createMyGamesStorage(String encryptString) {
        return new UserStorage(encryptString);
    }

    private UserStorage(String encryptString) {
        this.encryptString = encryptString;
    }

    void save(MRGSUser user) {
        // The user is marshalled first and then encoded; load undoes these steps in the reverse
        // order.
        byte[] encode = MRGS.encode(MRGSParcelableUtil.marshall(user), encryptString.getBytes());
        MRGSFileManager.writeFile(encode, getUserFile());
    }

    /**
     * Empty when the file is missing, cannot be decoded, or fails to unmarshall.
     */
    @NonNull
    Optional<MRGSUser> load() {
        final byte[] fileData = MRGSFileManager.readFile(getUserFile());
        if (fileData == null) {
            return Optional.empty();
        }
        final byte[] decode = MRGS.decode(fileData, encryptString.getBytes(), false);
        if (decode == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }
        try {
            // Every field the builder accepts is copied from the unmarshalled user into a fresh
            // AuthUser. Any field left out of this chain is lost on load.
            final MRGSUser user = MRGSParcelableUtil.unmarshall(decode, AuthUser.CREATOR);
            return Optional.of(AuthUser.builder(user.getUserId(), MRGSMyGames.SOCIAL_ID)
                    .withNickName(user.getNickName())
                    .withFirstName(user.getFirstName())
                    .withLastName(user.getLastName())
                    .withMiddleName(user.getMiddleName())
                    .withFullName(user.getFullName())
                    .withBirthDate(user.getBirthDate())
                    .withGender(user.getGender())
                    .withAvatarUrl(user.getAvatarUrl())
                    .withLocation(user.getLocation())
                    .build());
        } catch (Exception e) {
            // Any exception from unmarshalling or rebuilding is logged and yields an empty result.
            MRGSLog.error(e);
        }
        return Optional.empty();
    }

    void clear() {
        // The delete result is ignored, so a missing file is not an error.
        getUserFile().delete();
    }

    private File getUserFile() {
        // The path is resolved on every call from MRGSFileManager.getAuthPath().
        return new File(MRGSFileManager.getAuthPath(), MYGAMES);
    }
}
