/*
 * Runs the shared store tests against the MyGames store, whose catalogue and payments live on the
 * local server, with the user logged in through the MyGames login page. prepare sets up the
 * MyGames auth against the server, answers the login page and then makes this store the main
 * billing. answerPaymentPage serves the login page and every payment page alike: it opens the
 * started MyGamesActivity, fetches the WebView's URL without following redirects and either hands
 * the redirect back to the WebView client or presses back. logout after each test keeps one test's
 * login from reaching the next.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.authentication.mygames.internal.ui.MyGamesActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The MyGames store for the user logged in with MyGames; the test plays the user and the browser on
 * the login and payment pages (in the WebView, as no browser here has Custom Tabs).
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest extends StoreBillingTest {
    @Override
    MRGSPlatform platform() {
        return MRGSPlatform.ANDROID;
    }

    @Override
    String billingName() {
        return MRGSBilling.BILLING_MY_GAMES;
    }

    @Override
    void addProduct(String sku, boolean consumable) {
        server.myGamesBilling.addProduct(sku, consumable, 990000, "USD", sku);
    }

    @Override
    void payNextPurchase() {
        server.myGamesBilling.payNextPurchase();
    }

    @Override
    void prepare() throws Exception {
        MRGSExternalSDKParams.MyGamesAuthParams params = MRGSExternalSDKParams.MyGamesAuthParams.init("client-1");
        // The auth is pointed at the server's MyGames host and its implementation is swapped in
        // through the wrapper, so login talks to the local server for this app id and the player
        // user.
        params.setHost(server.myGames.getHost());
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setBase(new MyGamesImpl(TestSdk.APP_ID, "player", params));
        // The account has to exist on the server before login starts, since the login page is
        // answered from there.
        server.myGames.signIn("user-1", "Nick");
        AtomicBoolean loggedIn = new AtomicBoolean();
        MRGSMyGames.getInstance().login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                loggedIn.set(true);
            }

            @Override
            public void onError(MRGSError error) {
            }
        });
        // Login opens the same kind of page as a payment, so answerPaymentPage completes it; the
        // loop then idles the main looper until onSuccess has run there.
        answerPaymentPage();
        TestSdk.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return loggedIn.get();
        });
        // The MyGames store is made main only after login; setUp reads MRGSBilling.getInstance
        // after prepare returns, so it gets this store.
        MRGSMyGamesBilling.getInstance().useAsMainBilling();
    }

    @After
    public void logout() {
        MRGSMyGames.getInstance().logout();
    }

    /**
     * Opens the page that the game started, loads it as the browser would and, where it redirects,
     * hands the redirect to the page; a page that does not redirect the user closes.
     */
    @Override
    void answerPaymentPage() throws Exception {
        // A one-element array lets the lambda keep the intent it finds, as captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        TestSdk.await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return (started[0] = shadowOf(game.get()).getNextStartedActivity()) != null;
        });
        // The game is paused while the page runs and resumed at the end, as a real switch between
        // activities would do.
        game.pause();
        ActivityController<MyGamesActivity> page = Robolectric.buildActivity(MyGamesActivity.class, started[0]).setup();
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed so that the 302 and its Location can be handed to the WebView
        // client, which is how the page gets its result; any other status means the page did not
        // send the user back, so back is pressed, which a buy reports as cancelled.
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() == 302) {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, connection.getHeaderField("Location"));
        } else {
            page.get().onBackPressed();
        }
        // The page is torn down before the game resumes, so the game is again the foreground
        // activity for the next step.
        page.pause().stop().destroy();
        game.resume();
    }

    /**
     * The buyer is the user, not her token: with a new token at each call, the paid order is found
     * after the payment, and restored after she logs out and in again.
     */
    @Test
    public void ordersAreTheUsersWhateverHerToken() throws Exception {
        // The changed token lifetime, followed by logout and a new login, makes the buy and the
        // later restore run under different tokens.
        server.myGames.setTokenLifetime(60);
        MRGSMyGames.getInstance().logout();
        prepare();
        loadProducts("castle");
        payNextPurchase();
        billing.buyItem("castle");
        answerPaymentPage();
        delegate.await("success", 1);
        MRGSMyGames.getInstance().logout();
        prepare();

        billing.restoreTransaction();

        delegate.await("restored", 1);
        // The second success is the castle delivered again by restore under the new login; the
        // events list is not cleared by the second prepare, so the products load is still first.
        assertEquals(Arrays.asList("products", "success", "success", "restored"), delegate.events);
        assertEquals("castle", delegate.purchase.getProductIdentifier());
    }

    @Test
    public void myGamesOnlyModeInstallsTheMyGamesStoreAtStart() {
        // A fresh start on the HUAWEI platform with setUseMyGamesBillingOnly must put the MyGames
        // store, not the platform's own, as the wrapper's base.
        MRGServiceParams params = MRGServiceParams.init(TestSdk.APP_ID, MRGSPlatform.HUAWEI);
        params.setServerUrl(server.getUrl());
        params.setUseMyGamesBillingOnly(true);
        MRGService.start(RuntimeEnvironment.getApplication(), params, MRGSExternalSDKParams.newInstance(), null);

        assertSame(MRGSMyGamesBilling.getInstance(), ((BillingWrapper) MRGSBilling.getInstance()).getBase());
    }
}
