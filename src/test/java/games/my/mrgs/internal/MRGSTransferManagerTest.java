/*
 * Checks MRGSTransferManager's queue end to end against the local server: a request added to the
 * sending buffer is sent, and each delegate registered for its action receives the server's reply
 * together with the very same request map. When the server is unreachable, delegates get
 * uploadFailed with the request and with data that holds the request under params. Recorder
 * collects these callbacks in thread-safe lists that the tests poll.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;
import games.my.mrgs.utils.MRGSJson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSTransferManagerTest {
    private LocalServer server;
    private MRGServiceImpl service;

    @Before
    public void setUp() throws Exception {
        server = TestSdk.start(MRGSPlatform.ANDROID);
        service = (MRGServiceImpl) MRGService.getInstance();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void everyDelegateOfTheActionGetsTheReplyWithTheQueuedRequest() throws Exception {
        Recorder billing = new Recorder();
        Recorder analytics = new Recorder();
        // Two delegates for one action must both receive the reply, so registration adds to the
        // action's delegates rather than replacing them.
        service.registerTransferManagerDelegate("BankCheckReceipt", billing);
        service.registerTransferManagerDelegate("BankCheckReceipt", analytics);
        // Built with false, the request is later expected to hold PAYMENT_STAT_ONLY false under
        // SENDING_PARAMS in the same map.
        MRGSMap request = new MRGSRequest.BankCheckReceipt(false).setProductSku("gold").setTransactionId("t-1").build();

        MRGSTransferManager.addToSendingBuffer(request);

        TestSdk.await(() -> billing.finished.size() == 1 && analytics.finished.size() == 1);
        // assertSame shows the delegate receives the queued map itself.
        assertSame(request, billing.finished.get(0));
        assertEquals(Boolean.FALSE, request.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY"));
        MRGSMap reply = MRGSJson.mapWithString(billing.response);
        // The reply arrives as the server's raw string; its sq echoes the sku and its status is
        // expected to be 0.
        assertEquals("gold", reply.get("sq"));
        assertEquals(0, reply.get("status"));
        assertEquals("t-1", server.received("BankCheckReceipt").get(0).getFromPath("POST", "transactionId"));
    }

    @Test
    public void transportFailureWrapsTheRequestUnderParams() throws Exception {
        Recorder delegate = new Recorder();
        service.registerTransferManagerDelegate("BankFinishReceipt", delegate);
        // Closing the server before queuing makes the send fail in transport.
        server.close();
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankFinishReceipt"));

        MRGSTransferManager.addToSendingBuffer(request);

        TestSdk.await(() -> delegate.failed.size() == 1);
        // The failure data holds the request under params, and the request argument is that same
        // map.
        assertSame(request, delegate.failedData.get("params"));
        assertSame(request, delegate.failed.get(0));
        assertNotNull(delegate.error);
    }

    private static final class Recorder implements MRGSTransferManager.MRGSTransferManagerDelegate {
        final List<MRGSMap> finished = new CopyOnWriteArrayList<>();
        final List<MRGSMap> failed = new CopyOnWriteArrayList<>();
        volatile String response;
        volatile MRGSMap failedData;
        volatile String error;

        @Override
        public void uploadFinished(String response, MRGSMap request) {
            // Replies are expected off the main looper; this Java assert only runs when assertions
            // are enabled.
            assert Looper.myLooper() != Looper.getMainLooper();
            this.response = response;
            finished.add(request);
        }

        @Override
        public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
            failedData = data;
            this.error = error;
            failed.add(request);
        }
    }
}
