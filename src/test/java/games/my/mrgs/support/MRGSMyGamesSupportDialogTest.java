package games.my.mrgs.support;

import static games.my.mrgs.support.MRGSMyGamesSupportTest.awaitOnMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MRGSMyGamesSupportDialogTest {
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private LocalServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // No login left by an earlier test joins the page's credentials.
        MRGSMyGames.getInstance().logout();
        MRGSFacebook.getInstance().logout();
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
        support.setCustomUserId("custom-1");
        support.setWidgetTheme(MRGSMyGamesSupport.WidgetTheme.DARK);
        support.addAuthentication(new MRGSMyGamesSupport.Credential(
                MRGSMyGamesSupport.Credential.SocialNetwork.MY_GAMES, "mg-token"));
        MRGSMyGamesSupportDialog dialog = new MRGSMyGamesSupportDialog(game);
        dialog.setCode("game-code");
        dialog.setText("a<b");
        dialog.addExtraParam("level=3");
        dialog.setLocalizationLanguage("de");
        dialog.setFullscreen(true);
        dialog.setListener(listener(true));
        dialog.show();

        ActivityController<MyGamesSupportActivity> screen = openedScreen();
        assertFalse("full screen", screen.get().getWindow().decorFitsSystemWindows());
        Uri page = Uri.parse(shadowOf(webView(screen)).getLastLoadedUrl());
        assertEquals(server.getUrl() + "support/", page.buildUpon().clearQuery().build().toString());
        assertEquals(TestSdk.APP_ID, page.getQueryParameter("project"));
        assertEquals("custom-1", page.getQueryParameter("user"));
        assertEquals("dark-default", page.getQueryParameter("theme"));
        assertEquals("game-code", page.getQueryParameter("code"));
        assertEquals("a&lt;b", page.getQueryParameter("text"));
        assertEquals("level=3", page.getQueryParameter("extra"));
        assertEquals("de", page.getQueryParameter("lang"));
        assertEquals("[{\"network\":\"mygames\",\"token\":\"mg-token\"}]", page.getQueryParameter("credentials"));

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
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_TIMED_OUT", "");
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        awaitOnMain(() -> !heard.isEmpty());
        assertEquals("net::ERR_TIMED_OUT", heard.get(0));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Connection error", shadowOf(alert).getTitle().toString());
        assertEquals("Fail to load page net::ERR_TIMED_OUT", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void supportPageAddsTheTokensOfTheLoggedInNetworks() throws Exception {
        server.close();
        server = TestSdk.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSExternalSDKParams.newInstance(),
                Collections.singletonMap("Facebook", new JSONObject().put("enable", true).put("appId", "123")));
        FacebookUtils.setGraphBase(server.graph.getUrl());
        server.graph.addUser("1", "Ann", "Lee");
        List<String> permissions = Collections.singletonList("user_friends");
        String token = server.graph.issueToken("1", permissions);
        CloudGameLoginHandler.setAccount(new AccessToken(token, "1", permissions, new Date(System.currentTimeMillis() + 3_600_000)));
        AuthOutcome login = new AuthOutcome();
        MRGSFacebook.getInstance().login(login);
        login.get();

        new MRGSMyGamesSupportDialog(game).show();
        String credentials = Uri.parse(shadowOf(webView(openedScreen())).getLastLoadedUrl()).getQueryParameter("credentials");
        assertEquals("[{\"network\":\"fb\",\"token\":\"" + token + "\"}]", credentials);
        MRGSFacebook.getInstance().logout();
    }

    private ActivityController<MyGamesSupportActivity> openedScreen() {
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MyGamesSupportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MyGamesSupportActivity.class, intent).setup();
    }

    private static WebView webView(ActivityController<MyGamesSupportActivity> screen) {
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
                return handlesErrors;
            }
        };
    }
}
