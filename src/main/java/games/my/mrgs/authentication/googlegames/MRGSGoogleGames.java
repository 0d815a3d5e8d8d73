package games.my.mrgs.authentication.googlegames;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.googlegames.internal.GoogleGamesWrapper;

/**
 * The class provides an interface to Google games API.
 */

public abstract class MRGSGoogleGames implements MRGSAuthentication, MRGSGames {

    /**
     * A login scope which requests access to the authenticated user's basic profile information, including their name and age range.
     */
    public static final String PROFILE = "profile";
    /**
     * A login scope which gets the authorized user's email address.
     */
    public static final String EMAIL = "email";
    /**
     * A login scope which access to the Google Play Games API.
     */
    public static final String GAMES = "https://www.googleapis.com/auth/games";
    /**
     * A Google social network id.
     */
    public static final String SOCIAL_ID = "google_games";

    /**
     * volatile is required for double-checked locking. It ensures a thread on the unlocked fast
     * path sees a fully constructed instance.
     */
    private static volatile MRGSGoogleGames instance;

    protected MRGSGoogleGames() {
        // Do nothing.
    }

    /**
     * Returns valid instance.
     *
     * @return Instance of {@code MRGSGoogleGames}, created lazily on first call.
     */
    @NonNull
    public static MRGSGoogleGames getInstance() {
        // Reads the volatile field once on the common path, where the instance already exists.
        MRGSGoogleGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGoogleGames.class) {
                // Re-checks under the lock, because another thread may have created the instance
                // between the first check and acquiring the lock.
                localInstance = instance;
                if (localInstance == null) {
                    // The lazily created instance is always a GoogleGamesWrapper.
                    instance = localInstance = new GoogleGamesWrapper();
                }
            }
        }
        return localInstance;
    }

}
