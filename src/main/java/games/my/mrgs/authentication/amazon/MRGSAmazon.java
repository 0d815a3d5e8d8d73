package games.my.mrgs.authentication.amazon;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.amazon.internal.AmazonWrapper;

/**
 * Class provides methods to log in using Amazon,
 * getting the player's public profile data
 * and returning information about the latest authorization.
 *
 * To obtain an instance of this class, call {@link #getInstance}.
 */
public abstract class MRGSAmazon implements MRGSAuthentication {

    public static final String SOCIAL_ID = "amazon";

    private static volatile MRGSAmazon instance;

    /**
     * Returns the current instance of the singleton.
     */
    @NonNull
    public static MRGSAmazon getInstance() {
        // Double-checked locking: the volatile field is read once into a local, and the lock is
        // taken only while no instance exists, so every caller gets the same AmazonWrapper.
        MRGSAmazon result = instance;
        if (result == null) {
            synchronized (MRGSAmazon.class) {
                result = instance;
                if (result == null) {
                    instance = result = new AmazonWrapper();
                }
            }
        }
        return result;
    }

    protected MRGSAmazon() {}

}
