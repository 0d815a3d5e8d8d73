/*
 * Tests the MyGames support dialog, which opens MyGamesSupportActivity with a WebView on the
 * server's support page. The page URL carries the project, user, theme, texts, language and the
 * tokens of logged-in networks; load errors go to the listener and, when it returns false, to an
 * alert as well; attaching or downloading a file goes through a permission prompt with rationale
 * and settings dialogs worded through the Builder. Each test opens the screen from the intent the
 * game activity started, then drives the WebView's clients and the permission prompt by hand,
 * idling the main looper where dialogs and callbacks are posted; heard collects the listener's
 * calls in order.
 */
package games.my.mrgs.support;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static games.my.mrgs.support.MRGSMyGamesSupportTest.awaitOnMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.AuthOutcome;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.support.internal.ui.support.MyGamesSupportActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesSupportDialogTest {
    /**
     * Thread-safe, as listener calls arrive on the main looper while awaitOnMain polls.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private LocalServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // No login left by an earlier test joins the page's credentials.
        MRGSMyGames.getInstance().logout();
        MRGSFacebook.getInstance().logout();
        // The SDK's current access token is reset as well, not only the MRGS logins.
        AccessToken.setCurrentAccessToken(null);
        server = TestSdk.start(MRGSPlatform.ANDROID);
        MRGSUsers.getInstance().setCurrentUserId("player-1");
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void supportScreenLoadsTheSupportPageAndReportsItsClose() throws Exception {
        MRGSMyGamesSupport support = MRGSMyGamesSupport.getInstance();
        // This custom id, not the current user player-1, is what the page gets as user.
        support.setCustomUserId("custom-1");
        support.setWidgetTheme(MRGSMyGamesSupport.WidgetTheme.DARK);
        // A credential added by hand shows in the credentials parameter as network mygames with
        // its token.
        support.addAuthentication(new MRGSMyGamesSupport.Credential(
                MRGSMyGamesSupport.Credential.SocialNetwork.MY_GAMES, "mg-token"));
        MRGSMyGamesSupportDialog dialog = new MRGSMyGamesSupportDialog(game);
        dialog.setCode("game-code");
        // The text a<b reaches the query as a&lt;b, so the page receives HTML-escaped text.
        dialog.setText("a<b");
        dialog.addExtraParam("level=3");
        dialog.setLocalizationLanguage("de");
        dialog.setFullscreen(true);
        dialog.setListener(listener(true));
        dialog.show();

        ActivityController<MyGamesSupportActivity> screen = openedScreen();
        // setFullscreen(true) must leave the window not fitting the system windows.
        assertFalse("full screen", screen.get().getWindow().decorFitsSystemWindows());
        Uri page = Uri.parse(shadowOf(webView(screen)).getLastLoadedUrl());
        // The page is support/ on the server URL; clearing the query leaves just that.
        assertEquals(server.getUrl() + "support/", page.buildUpon().clearQuery().build().toString());
        assertEquals(TestSdk.APP_ID, page.getQueryParameter("project"));
        assertEquals("custom-1", page.getQueryParameter("user"));
        // WidgetTheme.DARK is sent as dark-default.
        assertEquals("dark-default", page.getQueryParameter("theme"));
        assertEquals("game-code", page.getQueryParameter("code"));
        assertEquals("a&lt;b", page.getQueryParameter("text"));
        assertEquals("level=3", page.getQueryParameter("extra"));
        assertEquals("de", page.getQueryParameter("lang"));
        assertEquals("[{\"network\":\"mygames\",\"token\":\"mg-token\"}]", page.getQueryParameter("credentials"));

        // Finishing and destroying the screen must report onClosed, which comes on the main
        // looper, hence awaitOnMain.
        screen.get().finish();
        screen.pause().stop().destroy();
        awaitOnMain(() -> !heard.isEmpty());
        assertEquals("closed", heard.get(0));
    }

    @Test
    public void feedbackScreenLoadErrorReachesTheListenerThenTheAlert() throws Exception {
        MRGSMyGamesSupportDialog dialog = new MRGSMyGamesSupportDialog(game);
        dialog.setListener(listener(false));
        dialog.showFeedback();

        ActivityController<MyGamesSupportActivity> screen = openedScreen();
        WebView webView = webView(screen);
        assertEquals("feedback", Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("category"));
        // Error -2 with its description is delivered as the WebView client would on a failed load,
        // and the screen must finish at once.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_TIMED_OUT", "");
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        awaitOnMain(() -> !heard.isEmpty());
        // The description becomes the message of the exception given to onError; as the listener
        // returned false, the Connection error alert shows the same text after Fail to load page.
        assertEquals("net::ERR_TIMED_OUT", heard.get(0));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Connection error", shadowOf(alert).getTitle().toString());
        assertEquals("Fail to load page net::ERR_TIMED_OUT", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void supportPageAddsTheTokensOfTheLoggedInNetworks() throws Exception {
        // The SDK is restarted on FACEBOOK_CLOUD with a Facebook JSON section, so the Facebook
        // login uses the cloud gaming account set below.
        server.close();
        server = TestSdk.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSExternalSDKParams.newInstance(),
                Collections.singletonMap("Facebook", new JSONObject().put("enable", true).put("appId", "123")));
        // Graph calls go to the local server, which issues the token for user 1 with user_friends;
        // the account expires an hour after now (3_600_000 ms), so the login is valid throughout
        // the test.
        FacebookUtils.setGraphBase(server.graph.getUrl());
        server.graph.addUser("1", "Ann", "Lee");
        List<String> permissions = Collections.singletonList("user_friends");
        String token = server.graph.issueToken("1", permissions);
        CloudGameLoginHandler.setAccount(new AccessToken(token, "1", permissions, new Date(System.currentTimeMillis() + 3_600_000)));
        AuthOutcome login = new AuthOutcome();
        MRGSFacebook.getInstance().login(login);
        // get blocks until the login finishes, so the dialog sees Facebook logged in.
        login.get();

        new MRGSMyGamesSupportDialog(game).show();
        String credentials = Uri.parse(shadowOf(webView(openedScreen())).getLastLoadedUrl()).getQueryParameter("credentials");
        // The logged-in network's token must be listed as network fb with the issued token.
        assertEquals("[{\"network\":\"fb\",\"token\":\"" + token + "\"}]", credentials);
        // Logging out here keeps this login from the next test.
        MRGSFacebook.getInstance().logout();
    }

    @Test
    public void attachingAFileAsksForReadingThenGivesThePickedFileToThePage() throws Exception {
        MRGSMyGamesSupportDialog.Builder builder = builder();
        builder.setRequestRationalDialogHeader("Files");
        builder.setRequestRationalDialogText("To attach a screenshot");
        builder.setRequestSettingsDialogHeader("Settings");
        builder.setRequestSettingsDialogText("Allow files there");
        builder.setRequestSettingsToastMessage("No files then");
        builder.setRequestSettingsNegativeButton("Not now");
        ActivityController<MyGamesSupportActivity> opened = openedScreen(builder);
        MyGamesSupportActivity screen = opened.get();
        WebView webView = webView(opened);
        List<Uri[]> page = new ArrayList<>();

        // The chrome client's file chooser is called as the page would call it; each answer is
        // appended to page, so page.get(i) is the answer to the i-th attempt.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page::add, null);
        // Denied but may be asked again: the chooser gets null and no dialog remains to answer.
        prompt(screen, READ_EXTERNAL_STORAGE, false, true); // refused once
        assertNull(page.get(0));

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page::add, null);
        // Because the last refusal allowed asking again, the second attempt shows the rationale
        // dialog titled Files first; accepting it brings the prompt back, and granting opens a
        // GET_CONTENT picker.
        assertEquals("Files", click(AlertDialog.BUTTON_POSITIVE));
        prompt(screen, READ_EXTERNAL_STORAGE, true, false);
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri file = Uri.parse("content://media/shot.png");
        // The picked file's URI comes back to the page as a one-element array.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, page.get(1));

        // The permission is taken back and refused without ask-again, which leads to the settings
        // dialog whose negative button is the custom Not now; pressing it shows the toast and the
        // page gets null.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page::add, null);
        prompt(screen, READ_EXTERNAL_STORAGE, false, false); // refused for good
        assertEquals("Not now", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("Settings", click(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("No files then", ShadowToast.getTextOfLatestToast());
        assertNull(page.get(2));
    }

    @Test
    public void downloadingAFileAsksForWritingThenHandsItToTheDownloadManager() throws Exception {
        MRGSMyGamesSupportDialog.Builder builder = builder();
        // The rationale and settings dialogs for writing each get title, text and both button
        // labels in one call.
        builder.setWritePermissionRationaleDialogParams("Save", "To keep the file", "Go on", "No");
        builder.setWritePermissionSettingsDialogParams("Storage", "Allow it there", "Open settings", "No");
        ActivityController<MyGamesSupportActivity> opened = openedScreen(builder);
        MyGamesSupportActivity screen = opened.get();
        WebView webView = webView(opened);
        // The shadow DownloadManager only records requests, so this link is not fetched.
        String link = server.getUrl() + "support/messages?project=" + TestSdk.APP_ID + "&user=player-1";

        // Rationale is set to show before the download starts, so the first attempt shows the Save
        // dialog before the prompt.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        shadowOf(webView).getDownloadListener()
                .onDownloadStart(link, "", "attachment; filename=messages.html", "text/html", 9);
        assertEquals("Save", click(AlertDialog.BUTTON_POSITIVE));
        prompt(screen, WRITE_EXTERNAL_STORAGE, true, false);
        ShadowDownloadManager downloads = shadowOf(screen.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(link, shadowOf(downloads.getRequest(0)).getUri().toString());
        // The file name comes from the Content-Disposition header and the file is placed in the
        // Download directory.
        assertTrue(shadowOf(downloads.getRequest(0)).getDestination().toString().endsWith("/Download/messages.html"));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // No disposition is given this time; the permission is refused for good, so the Storage
        // settings dialog opens the app's details settings and no second download is queued.
        shadowOf(webView).getDownloadListener().onDownloadStart(link, "", "", "text/html", 9);
        prompt(screen, WRITE_EXTERNAL_STORAGE, false, false); // refused for good
        assertEquals("Storage", click(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());
        assertEquals(1, downloads.getRequestCount());
    }

    private MRGSMyGamesSupportDialog.Builder builder() {
        MRGSMyGamesSupportDialog.Builder builder = new MRGSMyGamesSupportDialog.Builder();
        builder.setActivity(game);
        return builder;
    }

    private ActivityController<MyGamesSupportActivity> openedScreen(MRGSMyGamesSupportDialog.Builder builder) {
        // showOnUIThread posts the start, so the main looper is idled before the started intent is
        // read.
        builder.showOnUIThread();
        shadowOf(Looper.getMainLooper()).idle();
        return openedScreen();
    }

    /** The system's permission prompt, started for result, answers as the user chose. */
    private static void prompt(Activity screen, String permission, boolean grant, boolean askAgain) {
        // The permission prompt is an activity started for result carrying the asked names; the
        // user's answer is sent back as that result.
        Intent prompt = shadowOf(screen).getNextStartedActivityForResult().intent;
        String[] asked = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{permission}, asked);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        // askAgain sets whether a rationale should show next time, which decides between the
        // rationale and settings dialogs on the next attempt.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(permission, askAgain);
        shadowOf(screen).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Clicks a button of the dialog showing, and gives its title. */
    private static String click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs what the click posted before the dialog's title is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getTitle().toString();
    }

    private ActivityController<MyGamesSupportActivity> openedScreen() {
        // Reads the next intent the game started, so each show must be followed by exactly one
        // call; the screen is then built and set up from that intent.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MyGamesSupportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyGamesSupportActivity.class, intent).setup();
    }

    private static WebView webView(ActivityController<MyGamesSupportActivity> screen) {
        // The WebView is taken as the first child of the content view.
        return (WebView) ((android.view.ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private MRGSMyGamesSupportDialog.OnUiListener listener(boolean handlesErrors) {
        return new MRGSMyGamesSupportDialog.OnUiListener() {
            @Override
            public void onClosed() {
                heard.add("closed");
            }

            @Override
            public boolean onError(Exception exception) {
                heard.add(exception.getMessage());
                // The returned value tells the dialog whether the listener handled the error;
                // tests pass false to see the alert.
                return handlesErrors;
            }
        };
    }
}
