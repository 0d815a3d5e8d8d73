/*
 * Builds the list of login credentials the core asks for. For Facebook and then MyGames, it adds a
 * map holding the network name and the access token, but only when that network is logged in and
 * has auth info. The list can therefore hold zero, one or two entries.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CredentialsProvider implements Provider<List<MRGSMap>> {

    private static final String NETWORK_FB = "fb";
    private static final String NETWORK_MY_GAMES = "mygames";

    private static final String J_NETWORK = "network";
    private static final String J_TOKEN = "token";

    /**
     * MRGSAuthenticationModule makes the one that the core holds.
     */
    CredentialsProvider() {
    }

    @NonNull
    public List<MRGSMap> get() {
        // Capacity 2 matches the two networks checked below; with only Facebook logged in, the
        // result is one map holding network "fb" and its token.
        List<MRGSMap> credentials = new ArrayList<>(2);
        applyCredentials(credentials, NETWORK_FB, MRGSFacebook.getInstance());
        applyCredentials(credentials, NETWORK_MY_GAMES, MRGSMyGames.getInstance());
        return credentials;
    }

    private void applyCredentials(@NonNull List<MRGSMap> credentials, @NonNull String socialName, @NonNull MRGSAuthentication auth) {
        // A network that is logged out, or logged in without auth info, adds nothing, so the list
        // never holds an entry without a token.
        if (!auth.isLoggedIn()) {
            return;
        }
        MRGSAuthInfo authInfo = auth.getAuthInfo();
        if (authInfo == null) {
            return;
        }
        MRGSMap credentialsItem = new MRGSMap();
        credentialsItem.put(J_NETWORK, socialName);
        credentialsItem.put(J_TOKEN, authInfo.accessToken());
        credentials.add(credentialsItem);
    }

}
