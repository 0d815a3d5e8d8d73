package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSMetricsTest {
    private LocalServer server;
    private final List<MRGSMap> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID);
        MRGSTransferManager.MRGSTransferManagerDelegate recorder = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap request) {
                requests.add(request);
            }

            @Override
            public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
            }
        };
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.registerTransferManagerDelegate("event_metrics_add", recorder);
        service.registerTransferManagerDelegate("BankCheckReceipt", recorder);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void metricsReachTheServerAsEventMetricsAdd() throws Exception {
        MRGSMetrics.addMetric(42, 5, 2);
        MRGSMetrics.addMetric("level_up");

        List<MRGSMap> received = TestSdk.awaitRequests(server, "event_metrics_add", 2);
        MRGSMap byId = metric(received, 0);
        assertEquals(42, byId.get("metricId"));
        assertEquals(5, byId.get("value"));
        assertEquals(2, byId.get("level"));
        assertEquals(0, byId.get("objectId"));
        assertEquals("level_up", metric(received, 1).get("metricCode"));
        assertEquals(1, metric(received, 1).get("value"));

        TestSdk.await(() -> requests.size() == 2);
        MRGSList sent = (MRGSList) requests.get(0).getFromPath("POST", "metrics");
        assertTrue(((MRGSMap) sent.get(0)).get("metricId") instanceof Integer);
    }

    @Test
    public void reportedPurchaseIsACheckReceiptForStatisticsOnly() throws Exception {
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.googlePurchase(
                "{\"productId\":\"gold\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"type\":\"inapp\"}",
                "{\"orderId\":\"order-1\",\"purchaseToken\":\"token\"}", "signature", 2));

        MRGSMap received = TestSdk.awaitRequests(server, "BankCheckReceipt", 1).get(0);
        assertEquals("gold", received.getFromPath("POST", "productSku"));
        assertEquals("order-1", received.getFromPath("POST", "transactionId"));
        TestSdk.await(() -> requests.size() == 1);
        MRGSMap sendingParams = (MRGSMap) requests.get(0).get("SENDING_PARAMS");
        assertEquals(Boolean.TRUE, sendingParams.get("PAYMENT_STAT_ONLY"));
        assertEquals("signature", sendingParams.get("GOOGLE_SIGNATURE"));
        assertEquals(2, sendingParams.get("quantity"));
    }

    @Test
    public void socialEventsAreReported() throws Exception {
        Bundle user = new Bundle();
        user.putString("social", "facebook");
        user.putLong("expirationDate", 1700000000L);
        MRGSSocial.setUserInfo(user);
        MRGSSocial.onInvite("facebook", 3);

        MRGSMap userInfo = TestSdk.awaitRequests(server, "socialUserInfo", 1).get(0);
        assertEquals(1700000000, userInfo.getFromPath("POST", "expirationDate"));
        assertEquals(3, TestSdk.awaitRequests(server, "socialInvite", 1).get(0).getFromPath("POST", "count"));
    }

    private static MRGSMap metric(List<MRGSMap> requests, int index) {
        return (MRGSMap) ((MRGSList) requests.get(index).getFromPath("POST", "metrics")).get(0);
    }
}
