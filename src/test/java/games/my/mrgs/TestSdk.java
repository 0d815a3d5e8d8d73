package games.my.mrgs;

import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Starts the SDK the way a game does, against a fresh local server.
 */
public final class TestSdk {
    public static final String APP_ID = "test-app";

    private TestSdk() {
    }

    public static LocalServer start(MRGSPlatform platform) throws Exception {
        LocalServer server = LocalServer.start();
        server.addApp(APP_ID, MRGSPlatform.ANDROID.name(), false, new MRGSMap("useLocaleForMyGames", true));
        MRGServiceParams params = MRGServiceParams.init(APP_ID, platform);
        params.setServerUrl(server.getUrl());
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.appsFlyerParams = MRGSExternalSDKParams.AppsFlyerParams.init("dev-key");
        MRGService.start(RuntimeEnvironment.getApplication(), params, external, null);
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
