/*
 * Starts a local server, registers the example app on it and starts the SDK against its URL, then
 * runs core, analytics, billing, authentication, users, metrics and support, appending one line
 * per step to a TextView. Four lines are written during onCreate itself; the auth, metrics and
 * support lines arrive later through posted tasks and callbacks, seven lines in all. The server is
 * kept in a field until onDestroy closes it.
 */
package games.my.mrgs.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.amazon.MRGSAmazon;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.googlegames.MRGSGoogleGames;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

/**
 * The example game: starts the SDK against the local server stand-in and shows a line per step.
 */
public class ExampleActivity extends Activity {
    /**
     * App id used both to register the app on the server and to start the SDK, so the two must
     * stay equal.
     */
    static final String APP_ID = "example-app";

    private TextView lines;
    /**
     * Stays null when the server cannot start, which onDestroy checks.
     */
    private LocalServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lines = new TextView(this);
        setContentView(lines);
        try {
            // On failure only the error line is shown and the SDK is never started, so the page
            // holds one line instead of seven.
            server = LocalServer.start();
        } catch (IOException e) {
            show("Server: cannot start, " + e);
            return;
        }
        // The app is registered before MRGService.start, so it is already known on the server when
        // the SDK begins talking to it.
        server.addApp(APP_ID, MRGSPlatform.ANDROID.name(), true, new MRGSMap("useLocaleForMyGames", true));

        MRGServiceParams params = MRGServiceParams.init(APP_ID, MRGSPlatform.ANDROID);
        // Without this the SDK would use the production server, since a null server URL means
        // production.
        params.setServerUrl(server.getUrl());
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.appsFlyerParams = MRGSExternalSDKParams.AppsFlyerParams.init("example-dev-key");
        external.facebookParams = MRGSExternalSDKParams.FacebookParams.init("1234567890");
        external.googlePlayGamesParams = MRGSExternalSDKParams.GooglePlayGamesParams.init("example-client");
        external.amazonAuthParams = MRGSExternalSDKParams.AmazonAuthParams.init();
        external.myGamesAuthParams = MRGSExternalSDKParams.MyGamesAuthParams.init("example-client");
        // Passing null for the per-SDK JSON is allowed; MRGService.start replaces it with an empty
        // map.
        MRGService.start(getApplication(), params, external, null);
        show("Core: started against " + server.getUrl());
        show("Analytics: AppsFlyer id " + MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId());
        show("Billing: " + MRGSBilling.getInstance().getBillingName());

        // A provider that is set up answers at once (nobody is logged in yet); one that is not stays silent.
        List<String> providers = new CopyOnWriteArrayList<>();
        for (MRGSAuthentication provider : new MRGSAuthentication[]{MRGSFacebook.getInstance(),
                MRGSGoogleGames.getInstance(), MRGSAmazon.getInstance(), MRGSMyGames.getInstance()}) {
            // Each provider that answers adds its social id; the list is copy-on-write because
            // callbacks and the reading task may run on different threads.
            provider.getAccessToken((token, error) -> providers.add(provider.getSocialId()));
        }
        // The line is built when the posted task runs, from whatever providers have answered by
        // then.
        MRGSThreadUtil.invokeInUiThread(() -> show("Auth: providers set up " + providers));

        // Called after start, so MRGSUsers finds the service and passes the id on; before start it
        // would only be stored.
        MRGSUsers.getInstance().setCurrentUserId("player-1");
        show("Users: current user " + MRGSUsers.getInstance().getCurrentUserId());

        MRGSMetrics.addMetric("level_up", 1, 2, 3);
        // The wait can sleep up to 5 seconds, so it runs in the background to keep the UI thread
        // free.
        MRGSThreadUtil.invokeInBackground(() -> {
            List<MRGSMap> metrics = awaitRequests("event_metrics_add");
            // Hops back to the UI thread because show touches the TextView.
            MRGSThreadUtil.invokeInUiThread(() -> show("Metrics: the server received " + metrics));
        });

        // The answer is put on the server before the check, so the check has a message to find for
        // player-1.
        server.support.answer(APP_ID, "player-1", "Your question is answered");
        // The callback shows either the count or, when an error came back, its text.
        MRGSMyGamesSupport.checkTickets(this, (count, error) -> show("Support: "
                + (error == null ? count + " unread message(s)" : error.getErrorText())));
    }

    @Override
    protected void onDestroy() {
        // Null when LocalServer.start failed in onCreate.
        if (server != null) {
            server.close();
        }
        super.onDestroy();
    }

    /**
     * Polls the server up to 100 times, 50 ms apart (about 5 seconds), until a request with this
     * action arrives. An interrupt ends the wait early. The final list is returned as it is, so it
     * can be empty after a timeout.
     */
    private List<MRGSMap> awaitRequests(String action) {
        for (int i = 0; i < 100 && server.received(action).isEmpty(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        return server.received(action);
    }

    /**
     * Must run on the UI thread. The trailing newline gives one split element per step, which
     * ExampleRun counts.
     */
    private void show(String line) {
        lines.append(line + "\n");
    }

    /**
     * The lines shown so far.
     */
    public String getLines() {
        // Text of every line so far, each ending in a newline.
        return lines.getText().toString();
    }
}
