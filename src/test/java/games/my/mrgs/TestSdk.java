package games.my.mrgs;

import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.json.JSONObject;

/**
 * Starts the SDK the way a game does, against a fresh local server.
 */
public final class TestSdk {
    public static final String APP_ID = "test-app";

    private TestSdk() {
    }

    public static LocalServer start(MRGSPlatform platform) throws Exception {
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.appsFlyerParams = MRGSExternalSDKParams.AppsFlyerParams.init("dev-key");
        return start(platform, external, null);
    }

    public static LocalServer start(MRGSPlatform platform, MRGSExternalSDKParams external,
                                    Map<String, JSONObject> json) throws Exception {
        LocalServer server = LocalServer.start();
        server.addApp(APP_ID, MRGSPlatform.ANDROID.name(), false, new MRGSMap("useLocaleForMyGames", true));
        MRGServiceParams params = MRGServiceParams.init(APP_ID, platform);
        params.setServerUrl(server.getUrl());
        MRGService.start(RuntimeEnvironment.getApplication(), params, external, json);
        return server;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }

    public static List<MRGSMap> awaitRequests(LocalServer server, String action, int count) throws InterruptedException {
        await(() -> server.received(action).size() >= count);
        return server.received(action);
    }
}
