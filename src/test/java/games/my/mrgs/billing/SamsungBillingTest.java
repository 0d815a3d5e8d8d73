/*
 * Runs the shared store tests against the Samsung store through IapHelper's static catalogue, and
 * checks how the store's operation mode is chosen at start: a mode set in code through
 * SamsungBillingParams takes precedence over the mode in the SamsungBilling JSON section. Both
 * tests restart the SDK and buy without paying, expecting the test-failure mode to end the buy as
 * FAILED.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.TestSdk;

import java.util.Collections;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest extends StoreBillingTest {
    @Override
    MRGSPlatform platform() {
        return MRGSPlatform.SAMSUNG;
    }

    @Override
    String billingName() {
        return MRGSBilling.BILLING_SAMSUNG;
    }

    @Override
    void addProduct(String sku, boolean consumable) {
        IapHelper.addProduct(new ProductVo(sku, consumable, 0.99, "$0.99", "USD", sku, "A " + sku));
    }

    @Override
    void payNextPurchase() {
        IapHelper.payNextPurchase();
    }

    @Test
    public void testFailureModeOfTheJsonSectionFailsEveryPurchase() throws Exception {
        assertEquals(IapHelper.FAILED, buyAfterStart(MRGSExternalSDKParams.newInstance(), "testFailure"));
    }

    @Test
    public void modeGivenInCodeComesBeforeTheJsonSection() throws Exception {
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.samsungBillingParams = MRGSExternalSDKParams.SamsungBillingParams.init(
                MRGSExternalSDKParams.SamsungBillingParams.OperationMode.TEST_FAILURE);
        // The JSON section says production but the code sets TEST_FAILURE, and the FAILED code
        // shows the code's mode was used.
        assertEquals(IapHelper.FAILED, buyAfterStart(external, "production"));
    }

    /**
     * Starts again with these params and the JSON section in this mode, then buys a product (unpaid, it would be cancelled).
     */
    private int buyAfterStart(MRGSExternalSDKParams external, String jsonMode) throws Exception {
        // The server from setUp is closed before the new start so only one runs; the game is
        // paused and resumed so the restarted SDK sees a current activity, and the delegate is set
        // again after the restart.
        server.close();
        server = TestSdk.start(MRGSPlatform.SAMSUNG, external,
                Collections.singletonMap("SamsungBilling", new JSONObject().put("enable", true).put("mode", jsonMode)));
        game.pause().resume();
        billing.setDelegate(delegate);
        loadProducts("gold");

        // No payNextPurchase is called, so in production mode this buy would be cancelled; a
        // failed result can only come from the test-failure mode.
        billing.buyItem("gold");

        delegate.await("failed", 1);
        return delegate.purchase.getError().getErrorCode();
    }
}
