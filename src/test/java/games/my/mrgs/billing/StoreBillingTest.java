/*
 * Defines the tests every store runs, from the SDK's start through loading products, buying and
 * restore; each subclass names the platform and the expected billing name, fills the store's
 * catalogue and marks the next purchase paid. setUp starts the SDK and the local server, adds gold
 * as consumable and castle as not, sets the player user, opens a game activity and only then calls
 * prepare and takes the billing instance, so stores that need a login have one. Tests load
 * products, call payNextPurchase before buyItem when the buy should be paid, call
 * answerPaymentPage after each buy and wait on the delegate.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What each store offers from the SDK's start: availability, products, an unpaid and a
 * paid buy, restore. Each store's test gives the platform and its stand-in's catalogue and payment.
 */
public abstract class StoreBillingTest {
    /**
     * Subclasses may replace the server, as SamsungBillingTest does on restart; tearDown closes
     * whichever one is current.
     */
    LocalServer server;
    final RecordingDelegate delegate = new RecordingDelegate();
    MRGSBilling billing;
    ActivityController<Activity> game;

    abstract MRGSPlatform platform();

    /**
     * The name of the store that the platform's start installs.
     */
    abstract String billingName();

    /**
     * Puts a product at 0.99 USD into the store stand-in's catalogue.
     */
    abstract void addProduct(String sku, boolean consumable);

    /**
     * Called once before each buy that should be paid, as restoreReportsTheOwnedNonConsumable does
     * before both of its buys; a buy without it ends cancelled.
     */
    abstract void payNextPurchase();

    /**
     * Subclasses can override this to start with other params.
     */
    LocalServer start() throws Exception {
        return TestSdk.start(platform());
    }

    /**
     * The user's part before buying, once the game runs.
     */
    void prepare() throws Exception {
    }

    /**
     * The user's part on a store's payment page, if the store shows one.
     */
    void answerPaymentPage() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        server = start();
        addProduct("gold", true);
        addProduct("castle", false);
        // The user id is set before any buy, so every receipt check carries userId player.
        MRGSUsers.getInstance().setCurrentUserId("player");
        game = Robolectric.buildActivity(Activity.class).setup();
        // prepare runs once the game activity exists, because a store such as MyGames starts its
        // login page from it.
        prepare();
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        server.close();
    }

    void loadProducts(String... skus) throws InterruptedException {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        // All skus go into one request with the same type, consumable or not.
        request.add(Arrays.asList(skus), "cons");
        billing.requestProductsInfo(request);
        // Waits only for the first products event in the test, so a second loadProducts call would
        // return at once without waiting for its own response.
        delegate.await("products", 1);
    }

    @Test
    public void storeOfThePlatformIsAvailable() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        // Both the callback and the synchronous forms are checked; the callback may come later,
        // hence waiting until the reference is set.
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        TestSdk.await(() -> available.get() != null);
        assertTrue(available.get());
        assertTrue(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
        assertEquals(billingName(), billing.getBillingName());
    }

    @Test
    public void productsAreTheCataloguesAndTheRestInvalid() throws Exception {
        loadProducts("gold", "missing");

        MRGSBillingProduct gold = delegate.products.getValidItems().get(0);
        assertEquals("gold", gold.getSku());
        // Unknown skus come back in the invalid list rather than failing the request, and a loaded
        // product is then served by getProductInfo.
        assertEquals(Collections.singletonList("missing"), delegate.products.getInvalidItems());
        assertEquals(gold, billing.getProductInfo("gold"));
    }

    @Test
    public void unpaidBuyIsCancelledWithItsPayload() throws Exception {
        loadProducts("gold");
        billing.buyItem("gold", "chest-1");
        // Without payNextPurchase the purchase stays unpaid; the payload given to buyItem must
        // still come back with the cancel.
        answerPaymentPage();

        delegate.await("cancelled", 1);
        assertEquals("gold", delegate.purchase.getProductIdentifier());
        assertEquals("chest-1", delegate.purchase.getDeveloperPayload());
    }

    @Test
    public void paidBuyIsCheckedWithTheServerThenSucceeds() throws Exception {
        loadProducts("gold");
        payNextPurchase();
        billing.buyItem("gold", "chest-2");
        answerPaymentPage();

        delegate.await("success", 1);
        // The receipt check is read from the server's record of requests; its POST fields must
        // name this store, the sku, the user and the transaction id the delegate received.
        MRGSMap check = TestSdk.awaitRequests(server, "BankCheckReceipt", 1).get(0);
        assertEquals(billing.getBillingName(), check.getFromPath("POST", "billing"));
        assertEquals("gold", check.getFromPath("POST", "productSku"));
        assertEquals("player", check.getFromPath("POST", "userId"));
        assertEquals(delegate.purchase.getTransaction().getTransactionIdentifier(), check.getFromPath("POST", "transactionId"));
        assertEquals("chest-2", delegate.purchase.getDeveloperPayload());
    }

    /**
     * A consumable is finished after the server's success and no longer owned; a non-consumable
     * stays owned and is restored without a second check.
     */
    @Test
    public void restoreReportsTheOwnedNonConsumable() throws Exception {
        loadProducts("gold", "castle");
        payNextPurchase();
        billing.buyItem("gold");
        answerPaymentPage();
        delegate.await("success", 1);
        payNextPurchase();
        billing.buyItem("castle");
        answerPaymentPage();
        delegate.await("success", 2);

        billing.restoreTransaction();

        delegate.await("restored", 1);
        // Three successes: gold, castle, and castle again from restore; gold, a consumable, is not
        // restored. Only two receipt checks reach the server, so the restored castle is reported
        // without a new check.
        assertEquals(Arrays.asList("products", "success", "success", "success", "restored"), delegate.events);
        assertEquals("castle", delegate.purchase.getProductIdentifier());
        List<MRGSMap> checks = server.received("BankCheckReceipt");
        assertEquals(2, checks.size());
    }
}
