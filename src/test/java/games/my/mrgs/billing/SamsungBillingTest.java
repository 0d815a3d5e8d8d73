package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSExternalSDKParams.SamsungBillingParams;
import games.my.mrgs.MRGSPlatform;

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
    MRGSBilling newStore() {
        return SamsungBilling.newInstance(null);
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
    public void testFailureModeFailsEveryPurchase() throws Exception {
        TestStore.install(SamsungBilling.newInstance(SamsungBillingParams.init(SamsungBillingParams.OperationMode.TEST_FAILURE)), delegate);
        loadProducts("gold");
        payNextPurchase();

        billing.buyItem("gold");

        delegate.await("failed", 1);
        assertEquals(IapHelper.FAILED, delegate.purchase.getError().getErrorCode());
    }
}
