/*
 * Gives the mygames login provider its public entry point. It extends MRGSAuthentication with a
 * brand-hiding flag, and getInstance lazily creates one shared MyGamesWrapper, so callers always
 * hold the wrapper while its backing object can change.
 */
package games.my.mrgs.authentication.mygames;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

public abstract class MRGSMyGames implements MRGSAuthentication {

    public static final String SOCIAL_ID = "mygames";

    public abstract void setHideBrandOccurrences(boolean shouldHideBrandOccurrences);
    public abstract boolean shouldHideBrandOccurrences();

    //region Singleton
    private static volatile MRGSMyGames instance;

    @NonNull
    public static MRGSMyGames getInstance() {
        // The volatile field is read once into a local. A second check under the class lock makes
        // sure two racing threads still create only one wrapper.
        MRGSMyGames sdk = instance;
        if (sdk == null) {
            synchronized (MRGSMyGames.class) {
                sdk = instance;
                if (sdk == null) {
                    sdk = new MyGamesWrapper();
                    instance = sdk;
                }
            }
        }
        return sdk;
    }
    //endregion
}
