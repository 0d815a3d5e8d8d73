/*
 * Runs MyGames login end to end in Robolectric against a local server. The test plays the browser:
 * it fetches the authorize URL and passes the 302 redirect back into MyGamesActivity, through a
 * Custom Tab or through the page's WebView. Every callback appends to one results list and tests
 * assert by index, so the order of calls fixes what each index holds. restart() rebuilds the
 * MyGames implementation as at a new game start, which shows what is saved and restored, and how
 * refresh reacts to expiry, revoked tokens and an unreachable host.
 */
package games.my.mrgs.authentication.mygames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesActivity;
import games.my.mrgs.internal.MRGSDefine;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class MRGSMyGamesTest {
    /**
     * Callbacks may arrive from worker threads; awaitResult waits until the list reaches a given
     * size.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final MRGSLoginCallback loginCallback = new MRGSLoginCallback() {
        @Override
        public void onSuccess(MRGSCredentials credentials) {
            results.add(credentials);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };
    private LocalServer server;
    /**
     * The game's activity that logins start from. openLoginPage pauses it and closePage resumes
     * it.
     */
    private ActivityController<Activity> game;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID);
        game = Robolectric.buildActivity(Activity.class).setup();
        // Points MyGames at the local server's MyGames host; tests call restart again to relaunch
        // with whatever state was saved.
        restart(server.myGames.getHost());
    }

    @After
    public void tearDown() {
        // Logout clears the saved session, which the currentUserAvatarAndLogout test shows
        // survives no restart, so the next test does not start logged in.
        MRGSMyGames.getInstance().logout();
        game.pause().stop().destroy();
        server.close();
    }

    @Test
    public void loginInCustomTabReportsTheUserToTheServer() throws Exception {
        // With a Custom Tabs service present, the page opens a tab; without one it falls back to
        // its WebView.
        installCustomTabsBrowser();
        server.myGames.signIn("user-1", "Nick");
        ActivityController<MyGamesActivity> page = openLoginPage();
        Intent tab = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertTrue(tab.getDataString().startsWith(server.myGames.getHost() + "authorize?"));

        // browse returns the 302 Location, the app's redirect. The BROWSABLE category is what lets
        // that redirect resolve to MyGamesActivity, as the assertion below checks.
        Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(browse(tab.getDataString())))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(MyGamesActivity.class.getName(), pm.resolveActivity(redirect, 0).activityInfo.name);
        // The redirect goes to the page already open, which handles it and then finishes.
        page.newIntent(redirect);

        MRGSCredentials credentials = (MRGSCredentials) awaitResult(0);
        assertTrue(page.get().isFinishing());
        assertEquals("mygames", credentials.getSocialId());
        assertEquals("user-1", credentials.getUserId());
        assertEquals("Nick", credentials.getUser().getNickName());
        MRGSAuthInfo authInfo = credentials.getAuthInfo();
        // The default lifetime is one hour here: the expiry must be 3600 s from now, within 60 s.
        assertTrue(Math.abs(MRGS.timeUnix() + 3600 - authInfo.expirationDate()) < 60);
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        // After login the SDK sends two requests to its own server: socialLogin with the social
        // id, then socialUserInfo with the access token.
        assertEquals("mygames", TestSdk.awaitRequests(server, "socialLogin", 1).get(0).getFromPath("POST", "social"));
        assertEquals(authInfo.accessToken(),
                TestSdk.awaitRequests(server, "socialUserInfo", 1).get(0).getFromPath("POST", "accessToken"));
    }

    @Test
    public void loginInWebViewWithoutCustomTabsBrowser() throws Exception {
        server.myGames.signIn("user-2", "Web");
        // No browser is installed, so the page uses its WebView; the login's answer is results[0].
        String page = loginInWebView(0);
        assertFalse(page.contains("hide_brand"));
        assertEquals("user-2", ((MRGSCredentials) results.get(0)).getUserId());
    }

    @Test
    public void hiddenBrandAndLocaleGoIntoTheWebViewPageEvenWithCustomTabs() throws Exception {
        installCustomTabsBrowser();
        // These flags make the page use its WebView even though a Custom Tabs browser is
        // installed; otherwise loginInWebView would find no WebView.
        MRGSMyGames.getInstance().setHideBrandOccurrences(true);
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setLocalisationEnabled(true);
        assertTrue(MRGSMyGames.getInstance().shouldHideBrandOccurrences());
        server.myGames.signIn("user-3", "Hidden");

        String page = loginInWebView(0);
        assertTrue(page.contains("&hide_brand=1"));
        assertTrue(page.contains("&lang=en_US"));
        assertEquals("user-3", ((MRGSCredentials) results.get(0)).getUserId());
    }

    @Test
    public void closingThePageOrRefusingTheLoginCancels() throws Exception {
        installCustomTabsBrowser();
        ActivityController<MyGamesActivity> page = openLoginPage();
        assertEquals(Intent.ACTION_VIEW, shadowOf(page.get()).getNextStartedActivity().getAction());
        // Pausing and resuming the page is what it sees when the user returns from the tab without
        // a redirect.
        page.pause().resume();
        assertTrue("back from the tab without a redirect", page.get().isFinishing());
        closePage(page);
        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, ((MRGSError) awaitResult(0)).getErrorCode());

        MRGSMyGames.getInstance().setHideBrandOccurrences(true);
        // Hide-brand makes the page use the WebView. No account is signed in on the server this
        // time, so the answer at index 1 is a cancel.
        loginInWebView(1);
        assertEquals("no account signed in", MRGSAuthenticationError.USER_CANCELED.code, ((MRGSError) results.get(1)).getErrorCode());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void loginWhoseUserCannotBeLoadedEndsLoggedOut() throws Exception {
        // A zero lifetime expires the token at once, so loading the user fails. The login ends in
        // an error, and no session is kept, even across restart.
        server.myGames.setTokenLifetime(0);
        server.myGames.signIn("user-0", "Expired");
        loginInWebView(0);

        assertTrue(results.get(0) instanceof MRGSError);
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        restart(server.myGames.getHost());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void savedSessionAndUserAreRestoredAtStart() throws Exception {
        server.myGames.signIn("user-4", "Saved");
        loginInWebView(0);
        String accessToken = ((MRGSCredentials) results.get(0)).getAuthInfo().accessToken();

        restart(server.myGames.getHost());
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        // Both answers come straight from the restored state: indexes 1 and 2 are read without
        // waiting.
        MRGSMyGames.getInstance().getCurrentUser(new UserResult());
        MRGSMyGames.getInstance().getAuthInfo((authInfo, error) -> results.add(authInfo));
        MRGSUser user = (MRGSUser) results.get(1);
        assertEquals("user-4", user.getUserId());
        assertEquals("Saved", user.getNickName());
        assertEquals("mygames", user.getSocialId());
        assertEquals(accessToken, ((MRGSAuthInfo) results.get(2)).accessToken());
        idle();
        // Only the login's token request reached the server; the restored token had about an hour
        // left, so it was not refreshed.
        assertEquals("a fresh token is not refreshed", 1, server.myGames.received("token").size());
    }

    @Test
    public void currentUserAvatarAndLogout() throws Exception {
        // Indexes: 0 is NOT_LOGGED_IN before login, 1 the login, 2 the user, 3 the avatar's
        // NOT_AVAILABLE, and 4 NOT_LOGGED_IN after logout.
        MRGSMyGames.getInstance().getCurrentUser(new UserResult());
        server.myGames.signIn("user-5", "Five");
        loginInWebView(1);
        MRGSMyGames.getInstance().getCurrentUser(new UserResult());
        MRGSMyGames.getInstance().getUserAvatar((MRGSUser) results.get(2), new MRGSAvatarCallback() {
            @Override
            public void onSuccess(android.graphics.Bitmap bitmap) {
                results.add(bitmap);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        MRGSMyGames.getInstance().logout();
        MRGSMyGames.getInstance().getCurrentUser(new UserResult());
        restart(server.myGames.getHost());

        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, ((MRGSError) results.get(0)).getErrorCode());
        assertEquals("user-5", ((MRGSUser) results.get(2)).getUserId());
        assertEquals(MRGSAuthenticationError.NOT_AVAILABLE.code, ((MRGSError) results.get(3)).getErrorCode());
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, ((MRGSError) results.get(4)).getErrorCode());
        assertFalse("logged out for good", MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void almostExpiredSessionIsRefreshedOnceForAllWaitingCallers() throws Exception {
        // A 60 s token is close enough to expiry that the next getAuthInfo after restart refreshes
        // it. The lifetime is then raised so the new token lasts an hour.
        server.myGames.setTokenLifetime(60);
        server.myGames.signIn("user-6", "Six");
        loginInWebView(0);
        String oldToken = ((MRGSCredentials) results.get(0)).getAuthInfo().accessToken();
        server.myGames.setTokenLifetime(3600);

        restart(server.myGames.getHost());
        MRGSMyGames.getInstance().getAuthInfo((authInfo, error) -> results.add(authInfo));
        // Two callers wait at the same time, and a single refresh_token request must answer both.
        // Index 1 gets the auth info and index 2 the same new token.
        MRGSMyGames.getInstance().getAccessToken((token, error) -> results.add(token.getAccessToken()));
        awaitResult(2);
        idle();

        String newToken = ((MRGSAuthInfo) results.get(1)).accessToken();
        assertNotEquals(oldToken, newToken);
        assertEquals(newToken, results.get(2));
        assertTrue(((MRGSAuthInfo) results.get(1)).expirationDate() > MRGS.timeUnix() + 3000);
        assertEquals("one refresh for all", 1, server.myGames.received("token").stream()
                .filter(request -> "refresh_token".equals(request.get("grant_type"))).count());
        // Restarting again reads the stored session, which now holds the refreshed token.
        restart(server.myGames.getHost());
        assertEquals("the refreshed token is saved", newToken, MRGSMyGames.getInstance().getAuthInfo().accessToken());
    }

    @Test
    public void refusedRefreshEndsTheSessionWithAnExternalLogout() throws Exception {
        server.myGames.setTokenLifetime(60);
        server.myGames.signIn("user-7", "Seven");
        loginInWebView(0);
        // With the tokens revoked, the refresh fails with API_ERROR and the session ends.
        server.myGames.revokeTokens();

        MRGSMyGames.getInstance().getAuthInfo((authInfo, error) -> results.add(error));
        assertEquals(MRGSAuthenticationError.API_ERROR.code, ((MRGSError) awaitResult(1)).getErrorCode());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        // The logout happened before any listener was set; the held event is handed over as soon
        // as one is, carrying the social id.
        MRGSMyGames.getInstance().setOnExternalLogoutListener(results::add);
        assertEquals("delivered once a listener is set", "mygames", results.get(2));
        restart(server.myGames.getHost());
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void refreshWithoutNetworkKeepsTheSession() throws Exception {
        server.myGames.setTokenLifetime(60);
        server.myGames.signIn("user-8", "Eight");
        loginInWebView(0);
        // A server started and then closed gives a host with nothing listening, so the refresh
        // fails with NO_CONNECTION.
        LocalServer unreachable = LocalServer.start();
        unreachable.close();

        restart(unreachable.myGames.getHost());
        MRGSMyGames.getInstance().getAuthInfo((authInfo, error) -> results.add(error));
        assertEquals(MRGSAuthenticationError.NO_CONNECTION.code, ((MRGSError) awaitResult(1)).getErrorCode());
        // Back on the working host the session is still there: a connection failure does not log
        // out.
        restart(server.myGames.getHost());
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
    }

    /**
     * Sets MyGamesImpl up the way the authentication module does, as after a start of the game.
     */
    private static void restart(String host) {
        // setBase replaces the wrapper's implementation, so state held in memory is dropped and
        // only what the new MyGamesImpl restores from storage remains.
        MRGSExternalSDKParams.MyGamesAuthParams params = MRGSExternalSDKParams.MyGamesAuthParams.init("client-1");
        params.setHost(host);
        String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setBase(new MyGamesImpl(TestSdk.APP_ID, encryptString, params));
    }

    private static void installCustomTabsBrowser() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // DEFAULT is added beside BROWSABLE because implicit activity starts resolve only to
        // activities that declare CATEGORY_DEFAULT.
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        shadowOf(pm).addIntentFilterForActivity(browser, view);
        ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
        shadowOf(pm).addServiceIfNotPresent(tabs);
        shadowOf(pm).addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    private ActivityController<MyGamesActivity> openLoginPage() {
        MRGSMyGames.getInstance().login(loginCallback);
        // The game is paused as it would be when the login page opens. The page's started intent
        // is taken from the game activity, and the page is built by hand.
        game.pause();
        return Robolectric.buildActivity(MyGamesActivity.class, shadowOf(game.get()).getNextStartedActivity()).setup();
    }

    private void closePage(ActivityController<MyGamesActivity> page) {
        page.pause().stop().destroy();
        game.resume();
    }

    /**
     * Logs in through the WebView page, playing the browser; the login's answer is results' element at index.
     */
    private String loginInWebView(int index) throws Exception {
        ActivityController<MyGamesActivity> page = openLoginPage();
        // The WebView is the first child of the page's content view.
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The redirect URL is offered to the WebViewClient as a navigation; true means the client
        // took it as the login answer instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, browse(url)));
        awaitResult(index);
        closePage(page);
        return url;
    }

    /**
     * The browser's part: loads the page and answers where it redirects.
     */
    private static String browse(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the app's callback URL,
        // can be read.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private Object awaitResult(int index) throws InterruptedException {
        TestSdk.await(() -> {
            // Idling on every poll lets callbacks posted to the main thread run before the size is
            // checked.
            idle();
            return results.size() > index;
        });
        return results.get(index);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private final class UserResult implements games.my.mrgs.authentication.MRGSAuthentication.UserCallback {
        @Override
        public void onSuccess(MRGSUser user) {
            results.add(user);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    }
}
