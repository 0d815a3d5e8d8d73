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
        server.close();
        server = TestSdk.start(MRGSPlatform.SAMSUNG, MRGSExternalSDKParams.newInstance(),
                Collections.singletonMap("SamsungBilling", new JSONObject("{\"enable\":true,\"mode\":\"testFailure\"}")));
        game.pause().resume();
        billing.setDelegate(delegate);
        loadProducts("gold");
        payNextPurchase();

        billing.buyItem("gold");

        delegate.await("failed", 1);
        assertEquals(IapHelper.FAILED, delegate.purchase.getError().getErrorCode());
    }
}
