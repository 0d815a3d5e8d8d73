/*
 * Facebook login and social features behind a lazily made singleton.
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

/**
 * Login and social features of Facebook. To obtain an instance of this class, call {@link #getInstance}.
 */
public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    /**
     * Volatile so the double-checked lazy creation in getInstance cannot hand out a half-built
     * object.
     */
    private static volatile MRGSFacebook instance;

    /**
     * Returns the current instance of the singleton, always a FacebookWrapper.
     */
    @NonNull
    public static MRGSFacebook getInstance() {
        MRGSFacebook result = instance;
        if (result == null) {
            synchronized (MRGSFacebook.class) {
                result = instance;
                if (result == null) {
                    instance = result = new FacebookWrapper();
                }
            }
        }
        return result;
    }

    /**
     * Protected so the package's wrapper can subclass it while games still go through getInstance.
     */
    protected MRGSFacebook() {}
}
