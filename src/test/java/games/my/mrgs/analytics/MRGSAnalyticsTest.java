package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSExternalSDKParams.AppsFlyerParams;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.utils.MRGSJson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The AppsFlyer module from the SDK's start. The AppsFlyer stand-in lives on across tests, so
 * counts are compared with their value before the step.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSAnalyticsTest {
    private static final String SKU = "{\"productId\":\"gems\",\"price_amount_micros\":1990000,"
            + "\"price_currency_code\":\"USD\",\"type\":\"inapp\"}";

    private final AppsFlyerLib lib = AppsFlyerLib.getInstance();
    private final AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
    private final String run = String.valueOf(System.nanoTime());
    private LocalServer server;

    @After
    public void tearDown() {
        MRGSAppsFlyer.isMRGSUserIdEnabled = true;
        server.close();
    }

    @Test
    public void initSetsUpAppsFlyerAndTheFirstActivityStartsIt() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        assertEquals("code-key", properties.getString("devKey"));
        assertEquals("false", properties.getString("collectOaid"));
        int sessions = lib.getLoggedSessions();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(sessions + 1, lib.getLoggedSessions());

        AppsFlyerParams params = AppsFlyerParams.init("code-key");
        params.setDebuggable(true);
        params.setAppInviteOneLink("invite-" + run);
        server.close();
        start(MRGSPlatform.HUAWEI, params);
        assertEquals("true", properties.getString("collectOaid"));
        assertEquals("invite-" + run, properties.getString("appInviteOneLink"));
        assertEquals("true", properties.getString("shouldLog"));
    }

    @Test
    public void customEventsReachAppsFlyerInMapAndJsonForm() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        Map<String, Object> values = new HashMap<>();
        values.put("score", run);
        MRGSAnalytics.getInstance().sendEvent("custom_map", values);
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("custom_json", "{\"score\":\"" + run + "\"}");
        assertEquals(values, last("custom_map"));
        assertEquals(run, last("custom_json").get("score"));
    }

    @Test
    public void appsFlyerIdIsKeptPerInstall() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        String id = appsFlyer().getAppsFlyerId();
        assertFalse(id.isEmpty());
        server.close();
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        assertEquals(id, appsFlyer().getAppsFlyerId());
    }

    @Test
    public void conversionDataIsReplayedToALateListenerAndThenForwarded() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        List<MRGSMap> conversions = new ArrayList<>();
        appsFlyer().setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String data) {
                conversions.add(MRGSJson.mapWithString(data));
            }

            public void onConversionDataFail(String error) {
                fail(error);
            }

            public void onAppOpenAttribution(String data) {
                fail(data);
            }

            public void onAttributionFailure(String error) {
                fail(error);
            }
        });
        assertEquals(1, conversions.size());
        assertEquals("Organic", conversions.get(0).get("af_status"));
        assertEquals(true, conversions.get(0).get("is_first_launch"));
        assertNotNull(conversions.get(0).get("install_time"));

        game.pause().stop().restart();
        assertEquals(2, conversions.size());
        assertEquals(false, conversions.get(1).get("is_first_launch"));
        assertEquals(conversions.get(0).get("install_time"), conversions.get(1).get("install_time"));
    }

    @Test
    public void forwardedUserIdIsWaitedForAndReleasesTheSession() throws Exception {
        currentUser(null);
        AppsFlyerParams params = AppsFlyerParams.init("code-key");
        params.setForwardUserIdEnabled(true);
        params.setWaitForCustomerUserIdEnabled(true);
        start(MRGSPlatform.ANDROID, params);
        int sessions = lib.getLoggedSessions();
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("held until a user id", sessions, lib.getLoggedSessions());
        MRGSUsers.getInstance().setCurrentUserId("first-" + run);
        assertEquals(sessions + 1, lib.getLoggedSessions());
        assertEquals("first-" + run, appsFlyer().getCustomerUserId());
        MRGSUsers.getInstance().setCurrentUserId("second-" + run);
        assertEquals(sessions + 1, lib.getLoggedSessions());
        assertEquals("second-" + run, appsFlyer().getCustomerUserId());

        currentUser("known-" + run);
        server.close();
        start(MRGSPlatform.ANDROID, params);
        assertEquals("known-" + run, appsFlyer().getCustomerUserId());
    }

    @Test
    public void openUdidIsTheCustomerUserIdWhenForwardingIsOff() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        String[] openUdid = new String[1];
        MRGSDevice.getInstance().getOpenUDID(id -> openUdid[0] = id);
        TestSdk.await(() -> openUdid[0] != null && openUdid[0].equals(appsFlyer().getCustomerUserId()));
        MRGSUsers.getInstance().setCurrentUserId("player-" + run);
        assertEquals(openUdid[0], appsFlyer().getCustomerUserId());
    }

    @Test
    public void forcedCustomerUserIdStaysOverTheForwardedOne() throws Exception {
        MRGSAppsFlyer.forceCustomerUserId("forced-" + run);
        currentUser("known-" + run);
        AppsFlyerParams params = AppsFlyerParams.init("code-key");
        params.setForwardUserIdEnabled(true);
        start(MRGSPlatform.ANDROID, params);
        MRGSUsers.getInstance().setCurrentUserId("player-" + run);
        assertEquals("forced-" + run, appsFlyer().getCustomerUserId());
    }

    @Test
    public void sessionTimeMilestonesAreSentOnceEach() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        List<Integer> before = milestones();
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(35));
        game.pause().stop().restart();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
        game.stop().restart();
        List<Integer> after = milestones();
        for (int i = 0; i < after.size(); i++) {
            after.set(i, after.get(i) - before.get(i));
        }
        assertEquals("10, 30 and 60 min, once each", Arrays.asList(1, 1, 1, 0, 0), after);
    }

    @Test
    public void verifiedPurchaseReachesAppsFlyerOnItsFirstValidationOnly() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        addPurchase("once", 2);
        addPurchase("once", 2);
        addPurchase("last", 1);
        TestSdk.await(() -> purchases().contains(run + "last"));
        assertEquals(Arrays.asList(run + "once", run + "last"), purchases());
        Map<String, Object> purchase = lib.getLoggedEvents("af_purchase").get(0);
        for (Map<String, Object> values : lib.getLoggedEvents("af_purchase")) {
            purchase = (run + "once").equals(values.get("af_order_id")) ? values : purchase;
        }
        assertEquals("gems", purchase.get("af_content_id"));
        assertEquals(1.99, (Double) purchase.get("af_revenue"), 1e-9);
        assertEquals("USD", purchase.get("af_currency"));
        assertEquals(2, purchase.get("af_quantity"));
    }

    @Test
    public void onlyFirstValidationsOfTheServerAreForwarded() throws Exception {
        start(MRGSPlatform.ANDROID, AppsFlyerParams.init("code-key"));
        Map<String, String> answers = new HashMap<>();
        answers.put("noStatus", "{}");
        answers.put("error", "{\"status\":0,\"errorText\":\"bad receipt\"}");
        answers.put("seen", "{\"status\":1}");
        answers.put("notFirst", "{\"status\":0,\"isFirstClientValidation\":false}");
        answers.put("new", "{\"status\":0}");
        answers.put("first", "{\"status\":3,\"isFirstClientValidation\":true}");
        server.on("BankCheckReceipt", request -> {
            String order = (String) request.getFromPath("POST", "transactionId");
            MRGSMap reply = MRGSJson.mapWithString(answers.get(order.substring(run.length())));
            reply.put("action", "BankCheckReceipt");
            return reply;
        });
        for (String answer : Arrays.asList("noStatus", "error", "seen", "notFirst", "new", "first")) {
            addPurchase(answer, 1);
        }
        TestSdk.await(() -> purchases().contains(run + "first"));
        assertEquals(Arrays.asList(run + "new", run + "first"), purchases());
    }

    @Test
    public void metricsOfTheRequestReachAppsFlyerUntilASystemMetric() throws Exception {
        JSONObject json = new JSONObject().put("enable", true).put("app_key", "json-key").put("forwardMetrics", true);
        server = TestSdk.start(MRGSPlatform.ANDROID, MRGSExternalSDKParams.newInstance(),
                Collections.singletonMap("AppsFlyer", json));
        assertEquals("json-key", properties.getString("devKey"));
        int systemMetrics = lib.getLoggedEvents("-5").size();
        MRGSMetrics.addMetric(-5);
        MRGSMetrics.addMetric(4242, 5, 6, 7);
        MRGSMetrics.addMetric("code-" + run, 1, 2, 3);
        TestSdk.await(() -> !lib.getLoggedEvents("code-" + run).isEmpty());
        assertEquals(systemMetrics, lib.getLoggedEvents("-5").size());
        Map<String, Object> expected = new HashMap<>();
        expected.put("value", "5");
        expected.put("level", "6");
        expected.put("objectId", "7");
        assertEquals(expected, last("4242"));
        assertEquals("2", last("code-" + run).get("level"));
    }

    private void start(MRGSPlatform platform, AppsFlyerParams params) throws Exception {
        MRGSExternalSDKParams external = MRGSExternalSDKParams.newInstance();
        external.appsFlyerParams = params;
        server = TestSdk.start(platform, external, null);
    }

    private static MRGSAppsFlyer appsFlyer() {
        return MRGSAnalytics.getInstance().getAppsFlyer();
    }

    private Map<String, Object> last(String eventName) {
        List<Map<String, Object>> events = lib.getLoggedEvents(eventName);
        return events.get(events.size() - 1);
    }

    private List<Integer> milestones() {
        List<Integer> counts = new ArrayList<>();
        for (int minutes : new int[]{10, 30, 60, 90, 180}) {
            counts.add(lib.getLoggedEvents("mrgs_cumulative_session_time_" + minutes + "min").size());
        }
        return counts;
    }

    private void addPurchase(String order, int quantity) {
        String purchase = "{\"orderId\":\"" + run + order + "\"}";
        MRGSMetrics.addPurchase(MRGSPurchaseEvent.googlePurchase(SKU, purchase, "signature", quantity));
    }

    /**
     * The order ids of this test's purchases that reached AppsFlyer, in order.
     */
    private List<String> purchases() {
        List<String> orders = new ArrayList<>();
        for (Map<String, Object> values : lib.getLoggedEvents("af_purchase")) {
            if (String.valueOf(values.get("af_order_id")).startsWith(run)) {
                orders.add((String) values.get("af_order_id"));
            }
        }
        return orders;
    }

    /**
     * Sets the game's user as if it had been set before the SDK started.
     */
    private static void currentUser(String userId) throws ReflectiveOperationException {
        Field field = MRGSUsers.class.getDeclaredField("currentUserId");
        field.setAccessible(true);
        field.set(MRGSUsers.getInstance(), userId);
    }
}
