/*
 * Runs Amazon sign-in through a freshly started SDK and checks what survives a restart. start
 * builds the SDK with either explicit Amazon parameters or a JSON config, and login drives a
 * sign-in and waits on an AuthOutcome. saveAlmostExpiredToken rewrites the stored session so the
 * next start must refresh it. Tests restart mid-way by calling start again, which replaces the
 * server, and tearDown closes the last one.
 */
package games.my.mrgs.authentication.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.User;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.AuthOutcome;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthInfoStorage;
import games.my.mrgs.internal.MRGSDefine;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Amazon login from the SDK's start: the run plays the user on the Login with Amazon stand-in's
 * sign-in page.
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private final MRGSAmazon amazon = MRGSAmazon.getInstance();
    /**
     * Suffix that keeps user ids and token prefixes distinct from one run to the next.
     */
    private final String run = String.valueOf(System.nanoTime());
    private LocalServer server;

    @After
    public void tearDown() {
        server.close();
    }

    private void start(boolean fromJson) throws Exception {
        // Closing the previous server first lets one test restart the SDK several times.
        if (server != null) {
            server.close();
        }
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        // With fromJson true the parameter object stays null and Amazon is enabled only through
        // the config map, so the two tests cover both ways of turning the provider on.
        external.amazonAuthParams = fromJson ? null : MRGSExternalSDKParams.AmazonAuthParams.init();
        server = TestSdk.start(MRGSPlatform.ANDROID, external,
                fromJson ? Collections.singletonMap("Amazon", new JSONObject().put("enable", true)) : null);
    }

    private MRGSCredentials login(String userId) throws InterruptedException {
        AuthOutcome outcome = new AuthOutcome();
        amazon.login(outcome);
        // The answer is given only after login has started. Its third argument comes back as the
        // user's location, and a null answer counts as a cancel, as the first test checks.
        AuthorizationManager.answer(new User(userId, "Ann", "12345"));
        return outcome.get();
    }

    private static void saveAlmostExpiredToken() {
        // Overwrites the saved session with the token "old" expiring 60 s from now, so the next
        // start treats it as close to expiry.
        AuthInfoStorage.createAmazonStorage(MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS))
                .save(new MRGSAuthInfo("amazon", "old", "", MRGS.timeUnix() + 60));
    }

    @Test
    public void loginGivesUserWithoutAvatarAndLogoutOutlastsRestart() throws Exception {
        start(false);
        AuthOutcome cancelled = new AuthOutcome();
        amazon.login(cancelled);
        AuthorizationManager.answer(null);
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, cancelled.error().getErrorCode());

        MRGSCredentials credentials = login("amzn-" + run);
        assertEquals("amazon", credentials.getSocialId());
        assertEquals("amzn-" + run, credentials.getUserId());
        assertTrue(credentials.getAccessToken().getAccessToken().startsWith("amzn-token.amzn-" + run));
        // The expiry is about one hour ahead, checked within 5 s.
        assertEquals(MRGS.timeUnix() + 3600, credentials.getAccessToken().getExpirationDate(), 5);

        AuthOutcome user = new AuthOutcome();
        amazon.getCurrentUser(user);
        assertEquals("Ann", user.<MRGSUser>get().getFullName());
        assertEquals("12345", user.<MRGSUser>get().getLocation());
        AuthOutcome avatar = new AuthOutcome();
        amazon.getUserAvatar(user.get(), avatar);
        assertEquals(MRGSAuthenticationError.NOT_AVAILABLE.code, avatar.error().getErrorCode());

        amazon.logout();
        assertFalse(amazon.isLoggedIn());
        // The logout persists: a fresh start finds no session.
        start(false);
        assertFalse(amazon.isLoggedIn());
    }

    @Test
    public void almostExpiredTokenIsRefreshedAndARefusalIsAnExternalLogout() throws Exception {
        start(true);
        login("r-" + run);
        saveAlmostExpiredToken();
        start(true);
        AtomicReference<MRGSAccessToken> token = new AtomicReference<>();
        // token is read right after the call with no wait, so the refreshed token must have been
        // delivered by then.
        amazon.getAccessToken((accessToken, error) -> token.set(accessToken));
        assertTrue(token.get().getAccessToken().startsWith("amzn-token.r-" + run));

        AuthorizationManager.signOut(MRGService.getAppContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError(AuthError error) {
            }
        });
        // After the sign-out the near-expiry session cannot be refreshed, so the restart ends
        // logged out.
        saveAlmostExpiredToken();
        start(true);
        assertFalse(amazon.isLoggedIn());
        AtomicReference<String> loggedOut = new AtomicReference<>();
        // The earlier logout is reported as soon as the listener is set, with the provider name
        // "amazon".
        amazon.setOnExternalLogoutListener(loggedOut::set);
        assertEquals("amazon", loggedOut.get());
    }
}
