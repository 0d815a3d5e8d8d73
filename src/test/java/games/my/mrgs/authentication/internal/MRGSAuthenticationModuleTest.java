/*
 * Checks how the authentication module builds providers at SDK start-up. Facebook comes from code
 * params on Android and from a JSON Facebook section on the cloud platform. MyGames comes from a
 * JSON section, and its login page takes the locale from the remote config. Each test starts the
 * SDK against a local server, and tearDown closes it.
 */
package games.my.mrgs.authentication.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.AuthOutcome;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

import java.util.Collections;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The authentication module at the SDK's start: each provider set up from code params or a JSON
 * section (Google and Amazon: their own tests).
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAuthenticationModuleTest {
    private LocalServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void facebookIsMobileFromCodeParamsAndCloudFromJsonOnTheCloudPlatform() throws Exception {
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.facebookParams = MRGSExternalSDKParams.FacebookParams.init("123");
        server = TestSdk.start(MRGSPlatform.ANDROID, external, null);
        Robolectric.buildActivity(Activity.class).setup();
        AuthOutcome mobile = new AuthOutcome();
        MRGSFacebook.getInstance().login(mobile);
        // No browser is installed here, so BROWSER_NOT_FOUND shows that the provider took the
        // mobile, browser-based flow.
        assertEquals("no Custom Tabs browser", MRGSAuthenticationError.BROWSER_NOT_FOUND.code, mobile.error().getErrorCode());

        // The first server is closed before the second start, so tearDown only has to close the
        // current one.
        server.close();
        server = TestSdk.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSExternalSDKParams.newInstance(),
                Collections.singletonMap("Facebook", new JSONObject().put("enable", true).put("appId", "123")));
        // With no cloud account set, the cloud login gives up with the timeout text asserted
        // below.
        CloudGameLoginHandler.setAccount(null);
        AuthOutcome cloud = new AuthOutcome();
        MRGSFacebook.getInstance().login(cloud);
        assertEquals("No cloud login within 180 s", cloud.error().getErrorText());
    }

    @Test
    public void myGamesFromJsonTakesTheLocaleFromTheRemoteConfig() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID, MRGSExternalSDKParams.newInstance(),
                Collections.singletonMap("MyGames", new JSONObject().put("enable", true).put("clientId", "client-9")));
        Robolectric.buildActivity(Activity.class).setup();
        // The app's remote config (useLocaleForMyGames) reaches the login page's address.
        TestSdk.await(() -> {
            MRGSMyGames.getInstance().login(new AuthOutcome());
            String page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("URL");
            return page.contains("client_id=client-9") && page.contains("&lang=en_US");
        });
    }
}
