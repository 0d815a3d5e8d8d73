/*
 * Drives the mobile Facebook implementation end to end against a local Graph API, playing the
 * browser by hand. openedDialog follows the intent the SDK starts into a CustomTabMainActivity and
 * reads the dialog URI. redirect sends the fb<app id>://authorize callback back into that same
 * tab, and login chains these steps. start() installs a new FacebookMobile to model an app
 * restart, and the helpers turn callbacks into Outcomes to wait on. The tests cover saved and
 * refreshed tokens, logout, user caching, friends, game requests, sharing and avatars.
 */
package games.my.mrgs.authentication.facebook;

import static games.my.mrgs.authentication.facebook.FacebookRun.FB_APP_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSAuthInfo;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.FacebookRun.Outcomes;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.CustomTabMainActivity;
import games.my.mrgs.authentication.facebook.internal.mobile.ui.ShareController;
import games.my.mrgs.authentication.internal.BitmapStorage;
import games.my.mrgs.internal.MRGSDefine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.GraphApi;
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
public class FacebookMobileTest {
    private LocalServer server;
    private GraphApi graph;
    private Activity game;
    private MRGSFacebook facebook;
    private ActivityController<CustomTabMainActivity> tab;
    private Uri dialog;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID);
        graph = server.graph;
        FacebookUtils.setGraphBase(graph.getUrl());
        graph.addUser("1", "Ann", "Lee");
        graph.addUser("2", "Bob", "Ray");
        graph.addUser("3", "Cy", "Fox");
        graph.befriend("1", "2");
        FacebookRun.installBrowser();
        // The game activity is the one that starts the Custom Tab, and openedDialog reads its next
        // started activity.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        facebook = start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Sets the mobile implementation up as the authentication module does; it restores a saved token.
     */
    private static MRGSFacebook start() {
        // Each call builds a new FacebookMobile behind the same getInstance entry point, so
        // calling it inside a test restarts the SDK against whatever session was saved.
        String encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        ((FacebookWrapper) MRGSFacebook.getInstance()).setBase(new FacebookMobile(new AppSettings(FB_APP_ID, encryptString)));
        return MRGSFacebook.getInstance();
    }

    /**
     * The run plays the browser: the dialog that the SDK opened in a Custom Tab.
     */
    private Uri openedDialog() {
        // Builds the tab from the intent the game started, then reads the dialog URI from the
        // activity the tab starts in turn. tab and dialog are kept for redirect and the
        // assertions, so this must run before redirect.
        tab = Robolectric.buildActivity(CustomTabMainActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        dialog = shadowOf(tab.get()).getNextStartedActivity().getData();
        return dialog;
    }

    /**
     * ... and follows the dialog's redirect, which the manifest sends to CustomTabMainActivity.
     */
    private void redirect(String parameters) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb" + FB_APP_ID + "://authorize" + parameters));
        // Checks that the manifest routes the callback scheme to CustomTabMainActivity before
        // handing the intent to the already open tab as a new intent.
        assertEquals(CustomTabMainActivity.class.getName(),
                game.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        tab.newIntent(intent);
    }

    private String loginRedirect(String userId, long ttl, String... permissions) {
        String token = graph.issueToken(userId, Arrays.asList(permissions));
        // Builds a fragment such as
        // #access_token=T&expires_in=3600&granted_scope=public_profile,user_friends, with T issued
        // by the local graph for that user.
        return "#access_token=" + token + "&expires_in=" + ttl + "&granted_scope=" + String.join(",", permissions);
    }

    private MRGSCredentials login(String userId, long ttl, String... permissions) throws InterruptedException {
        Outcomes outcomes = new Outcomes();
        facebook.login(Arrays.asList(permissions), outcomes);
        openedDialog();
        redirect(loginRedirect(userId, ttl, permissions));
        return outcomes.await();
    }

    private static Outcomes authInfo(MRGSFacebook facebook) {
        Outcomes outcomes = new Outcomes();
        // The info and the error both land in the same all list, so await yields whichever
        // arrived.
        facebook.getAuthInfo((info, error) -> outcomes.all.add(info != null ? info : error));
        return outcomes;
    }

    private static List<String> ids(List<MRGSUser> users) {
        List<String> ids = new ArrayList<>();
        for (MRGSUser user : users) {
            ids.add(user.getUserId());
        }
        return ids;
    }

    private static int errorCode(Outcomes outcomes) throws InterruptedException {
        return outcomes.<MRGSError>await().getErrorCode();
    }

    @Test
    public void loginSavesTheTokenThatTheNextStartRestores() throws Exception {
        MRGSCredentials credentials = login("1", 3600, "public_profile");

        // The dialog carries the app id and exactly the requested scope.
        assertEquals(FB_APP_ID, dialog.getQueryParameter("client_id"));
        assertEquals("public_profile", dialog.getQueryParameter("scope"));
        assertEquals("Ann Lee", credentials.getUser().getFullName());
        assertEquals(Collections.singletonList("public_profile"), credentials.getAuthInfo().getGrantedScopes());
        Outcomes current = new Outcomes();
        facebook.getCurrentUser(current);
        // The same user object comes back, so the current user is kept rather than loaded again.
        assertSame(credentials.getUser(), current.await());
        TestSdk.awaitRequests(server, "socialLogin", 1);
        assertEquals("1", TestSdk.awaitRequests(server, "socialUserInfo", 1).get(0).getFromPath("POST", "userId"));

        // A restart restores the saved token unchanged.
        MRGSFacebook restarted = start();
        assertTrue(restarted.isLoggedIn());
        assertEquals(credentials.getAuthInfo().accessToken(), restarted.getAuthInfo().accessToken());
    }

    @Test
    public void closingTheLoginTabCancels() throws Exception {
        Outcomes outcomes = new Outcomes();
        facebook.login(outcomes);
        openedDialog();
        // Pausing and resuming the tab without any redirect is what counts as closing it.
        tab.pause().resume();

        assertEquals(MRGSAuthenticationError.USER_CANCELED.code, errorCode(outcomes));
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void loginWhoseUserCannotBeLoadedEndsLoggedOut() throws Exception {
        Outcomes outcomes = new Outcomes();
        facebook.login(null, outcomes);
        openedDialog();
        // User "unknown" is never added to the graph, so loading it fails. The login then leaves
        // no saved session, as the restart shows.
        redirect(loginRedirect("unknown", 3600, "public_profile"));

        assertEquals(MRGSAuthenticationError.API_ERROR.code, errorCode(outcomes));
        assertFalse(facebook.isLoggedIn());
        assertFalse(start().isLoggedIn());
    }

    @Test
    public void almostExpiredTokenIsRefreshedAtStartWithOneRequestForAllCallers() throws Exception {
        // A 120 s lifetime leaves the saved token close enough to expiry that the restart
        // refreshes it.
        String old = login("1", 120, "public_profile").getAuthInfo().accessToken();

        MRGSFacebook restarted = start();
        Outcomes first = authInfo(restarted);
        Outcomes second = authInfo(restarted);

        MRGSAuthInfo refreshed = first.await();
        assertNotEquals(old, refreshed.accessToken());
        assertEquals(refreshed.accessToken(), second.<MRGSAuthInfo>await().accessToken());
        assertTrue(refreshed.expirationDate() > MRGS.timeUnix() + 3600);
        // Two callers share one refresh request. The next restart reuses the saved refreshed
        // token, so the count is still one afterwards.
        assertEquals(1, Collections.frequency(graph.received(), "GET oauth/access_token"));
        assertEquals(refreshed.accessToken(), authInfo(start()).<MRGSAuthInfo>await().accessToken());
        assertEquals(1, Collections.frequency(graph.received(), "GET oauth/access_token"));
    }

    @Test
    public void refusedRefreshLogsOutAndTellsTheListener() throws Exception {
        // Revoking the token makes the refresh that getAuthInfo starts fail.
        graph.revoke(login("1", 120, "public_profile").getAuthInfo().accessToken());
        List<String> loggedOut = new CopyOnWriteArrayList<>();
        facebook.setOnExternalLogoutListener(loggedOut::add);

        assertEquals(MRGSAuthenticationError.API_ERROR.code, errorCode(authInfo(facebook)));
        // The listener is told once, with the provider name.
        assertEquals(Collections.singletonList("facebook"), loggedOut);
        assertFalse(facebook.isLoggedIn());
    }

    @Test
    public void lostConnectionKeepsTheSession() throws Exception {
        login("1", 120, "public_profile");
        // A second server is started and closed at once, leaving a graph address that refuses
        // connections.
        LocalServer gone = LocalServer.start();
        FacebookUtils.setGraphBase(gone.graph.getUrl());
        gone.close();

        assertEquals(MRGSAuthenticationError.NO_CONNECTION.code, errorCode(authInfo(facebook)));
        // A connection failure, unlike a refused refresh, keeps the session.
        assertTrue(facebook.isLoggedIn());
    }

    @Test
    public void logoutEndsTheSavedSession() throws Exception {
        login("1", 3600, "public_profile");
        // The restart restores the saved session for the calls below.
        start();
        Outcomes loading = new Outcomes();
        facebook.getCurrentUser(loading);
        // logout runs right after getCurrentUser, and that earlier call also ends in
        // NOT_LOGGED_IN.
        facebook.logout();

        assertFalse(facebook.isLoggedIn());
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, errorCode(loading));
        Outcomes current = new Outcomes();
        facebook.getCurrentUser(current);
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.code, errorCode(current));
        assertFalse(start().isLoggedIn());
    }

    @Test
    public void userByIdIsLoadedOnceThenCached() throws Exception {
        login("1", 3600, "public_profile");
        Outcomes first = new Outcomes();
        facebook.getUserWithId("2", first);
        assertEquals("Bob Ray", first.<MRGSUser>await().getFullName());

        Outcomes second = new Outcomes();
        facebook.getUserWithId("2", second);
        // The second lookup returns the very object of the first, and the graph sees GET 2 only
        // once.
        assertSame(first.all.get(0), second.await());
        assertEquals(1, Collections.frequency(graph.received(), "GET 2"));
    }

    @Test
    public void usersByIdComeThroughTheFriendsListUnlessAllAreCached() throws Exception {
        login("1", 3600, "public_profile", "user_friends");
        Outcomes one = new Outcomes();
        facebook.getUserWithId("2", one);
        one.await();
        Outcomes first = new Outcomes();
        facebook.getUsersWithId(Arrays.asList("3", "2"), first);
        // User 3 is not yet a friend of 1, so it is left out of the result.
        assertEquals(Collections.singletonList("2"), ids(first.await()));

        graph.befriend("1", "3");
        Outcomes second = new Outcomes();
        facebook.getUsersWithId(Arrays.asList("3", "2", "2"), second);
        // Once 3 is a friend, every id is returned in the order asked, duplicates included.
        assertEquals(Arrays.asList("3", "2", "2"), ids(second.await()));
        Outcomes cached = new Outcomes();
        facebook.getUsersWithId(Arrays.asList("2", "3"), cached);
        assertEquals(Arrays.asList("2", "3"), ids(cached.await()));
        // The last lookup had all its ids cached, so only the first two fetched me/friends.
        assertEquals(2, Collections.frequency(graph.received(), "GET me/friends"));
    }

    @Test
    public void friendsAskForUserFriendsThroughANewLogin() throws Exception {
        login("1", 3600, "public_profile");
        Outcomes outcomes = new Outcomes();
        facebook.getFriends(outcomes);

        // Without user_friends, getFriends starts a new login whose dialog asks for that
        // permission.
        assertTrue(openedDialog().getQueryParameter("scope").contains("user_friends"));
        redirect(loginRedirect("1", 3600, "public_profile", "user_friends"));
        assertEquals(Collections.singletonList("2"), ids(outcomes.await()));
        // The SDK's server is told how many friends came back, here 1.
        assertEquals(1, TestSdk.awaitRequests(server, "socialFriends", 1).get(0).getFromPath("POST", "count"));
    }

    @Test
    public void gameRequestIsSentThroughTheDialog() throws Exception {
        Outcomes outcomes = new Outcomes();
        // No login precedes this call, yet the request dialog still opens.
        facebook.sendGameRequest("Join me", "Invite", true, Collections.singletonList("2"), outcomes.recipients());

        assertEquals("/v11.0/dialog/apprequests", openedDialog().getPath());
        assertEquals("2", dialog.getQueryParameter("to"));
        assertEquals("app_non_users", dialog.getQueryParameter("filters"));
        String id = graph.sendRequest("1", "2", dialog.getQueryParameter("message"));
        StringBuilder picked = new StringBuilder("?request=" + id);
        List<String> recipients = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            // Appends to[i] with percent-encoded brackets; for example, i = 0 gives &to%5B0%5D=2,
            // so eleven recipients with ids 2 to 12 are picked.
            picked.append("&to%5B").append(i).append("%5D=").append(i + 2);
            recipients.add(String.valueOf(i + 2));
        }
        redirect(picked.toString());
        assertEquals(recipients, outcomes.await());
        // The count sent to the SDK's server matches the eleven picked recipients.
        assertEquals(11, TestSdk.awaitRequests(server, "socialInvite", 1).get(0).getFromPath("POST", "count"));
    }

    @Test
    public void gameRequestsAreListedAndDeleted() throws Exception {
        login("1", 3600, "public_profile");
        // The request goes from 2 to 1, so it shows up in user 1's list.
        String id = graph.sendRequest("2", "1", "Help me");
        Outcomes list = new Outcomes();
        facebook.getGameRequests(list);
        MRGSList requests = list.await();
        assertEquals(1, requests.size());
        assertEquals("Help me", ((MRGSMap) requests.get(0)).get("message"));

        Outcomes deleted = new Outcomes();
        facebook.deleteGameRequest(id, deleted);
        assertEquals("success", deleted.await());
        Outcomes again = new Outcomes();
        facebook.deleteGameRequest(id, again);
        // A second delete of the same id fails with API_ERROR.
        assertEquals(MRGSAuthenticationError.API_ERROR.code, errorCode(again));
    }

    @Test
    public void shareDialogEndsInOneSuccess() throws Exception {
        Outcomes outcomes = new Outcomes();
        ShareController.shareWithChromeTabs(game, FB_APP_ID, outcomes);
        CustomTabMainActivity page = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // The WebView is the first child of the page's content view.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);

        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://m.facebook.com/dialog/send?app_id=" + FB_APP_ID));
        // Returning true means the page handles the callback URL itself instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "fb" + FB_APP_ID + "://authorize?to%5B0%5D=2"));
        assertEquals("success", outcomes.await());
        // Running the looper again checks that no second result follows the first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("success"), outcomes.all);
        assertTrue(page.isFinishing());
    }

    @Test
    public void avatarIsABitmapThatSavesToAvatarPng() throws Exception {
        MRGSUser user = login("1", 3600, "public_profile").getUser();
        Outcomes avatar = new Outcomes();
        facebook.getUserAvatar(user, 20, 30, avatar);
        Bitmap bitmap = avatar.await();
        assertEquals(20, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());

        Outcomes saved = new Outcomes();
        new BitmapStorage().saveAvatarToFile(facebook, 40, 40, saved);
        String path = saved.await();
        assertTrue(path.endsWith("avatar.png"));
        assertTrue(new File(path).length() > 0);
    }
}
