/*
 * Analytics module hooked into the service lifecycle. init sets up the shared AnalyticsImpl with
 * AppsFlyer params found in the module or JSON settings. Depending on that instance's forward
 * flags, it registers a BillingCheckHandler for "BankCheckReceipt" responses and this object for
 * "event_metrics_add" responses. onAppStart later starts the analytics instance with the activity.
 * Metric responses come back through uploadFinished, which resends each metric from the original
 * request as an AppsFlyer event. The AppsFlyerProvider methods delegate to the AppsFlyer object of
 * the same instance.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class MRGSAnalyticsModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, AppsFlyerProvider {

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> jsonParams) {
        // Integration-check flags record which features were enabled; each forward flag below is
        // paired with the delegate it registers.
        MRGSIntegrationCheck.getInstance().analyticsEnabled();

        MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams = AppsFlyerUtils.findParams(moduleParams, jsonParams);

        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // The module's init result is the analytics init result. Registering delegates below does
        // not change it, and that registration happens even when this returns false.
        boolean initialized = analytics.init(params, appsFlyerParams);

        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        if (appsFlyer.isForwardPaymentsEnabled()) {
            MRGSIntegrationCheck.getInstance().analyticsForwardPaymentsEnabled();

            MRGServiceImpl impl = (MRGServiceImpl) service;
            // A new handler is created on each init call; it only receives responses registered
            // under the BankCheckReceipt action name.
            impl.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
        }

        if (appsFlyer.isForwardMetricsEnabled()) {
            MRGSIntegrationCheck.getInstance().analyticsForwardMetricsEnabled();

            MRGServiceImpl impl = (MRGServiceImpl) service;
            // This module handles metric responses itself, which is why uploadFinished filters for
            // the same action name.
            impl.registerTransferManagerDelegate("event_metrics_add", this);
        }

        return initialized;
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getBuild() {
        // Build number as text; getVersionString joins it to the version with a colon, giving
        // "6.0.0-a:11359".
        return String.valueOf(11359);
    }

    @Override
    public String getVersion() {
        return "6.0.0-a";
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        analytics.start(activity);
    }

    /**
     * Drops the response when the request is null, when the JSON has no action, or when the server
     * returned errorText; only the event_metrics_add action reaches processMetricAction.
     */
    @Override
    public void uploadFinished(String response, MRGSMap request) {
        if (request == null) {
            return;
        }

        MRGSMap map = MRGSJson.mapWithString(response);
        if (map == null || map.valueForKey("action") == null) {
            return;
        }

        if (map.valueForKey("errorText") != null) {
            return;
        }

        if ("event_metrics_add".equals(map.valueForKey("action"))) {
            processMetricAction(map, request);
        }
    }

    /**
     * Upload failures are ignored, so no metric events are sent for them.
     */
    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap request) {

    }

    /**
     * Reads the metrics list from the request's POST map, because the response only confirms the
     * action. Each map entry becomes one AppsFlyer event, and entries that are not maps are
     * skipped.
     */
    private void processMetricAction(@NonNull MRGSMap map, MRGSMap request) {
        MRGSAnalytics instance = MRGSAnalytics.getInstance();
        if (instance == null) {
            return;
        }

        MRGSLog.d("MRGSAnalytics trackMetrics: " + map);
        final MRGSMap params = (MRGSMap) request.get("POST");
        if (params == null || !params.containsKey("metrics")) {
            return;
        }

        final MRGSList metrics = (MRGSList) params.get("metrics");
        if (metrics == null) {
            return;
        }

        for (Object value : metrics) {
            if (value instanceof MRGSMap) {
                MRGSMap metric = (MRGSMap) value;
                Integer metricId = (Integer) metric.get("metricId");
                // A negative metricId ends the whole loop, so metrics after it in the list are not
                // sent either.
                if (metricId != null && metricId < 0) {
                    return;
                }

                // metricId takes precedence over metricCode. For example, metricId 42 yields the
                // event name "42"; without a metricId, the metricCode string is used as is.
                String eventName = metricId != null ? String.valueOf(metricId) : null;
                if (eventName == null) {
                    eventName = (String) metric.get("metricCode");
                }

                // With neither an id nor a code the method returns, which leaves any later metrics
                // unsent as well.
                if (eventName == null) {
                    MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
                    return;
                }

                // Values go through String.valueOf, so a missing value, level or objectId is sent
                // as the text "null".
                Map<String, Object> eventValues = new HashMap<>(3);
                eventValues.put("value", String.valueOf(metric.get("value")));
                eventValues.put("level", String.valueOf(metric.get("level")));
                eventValues.put("objectId", String.valueOf(metric.get("objectId")));

                instance.getAppsFlyer().sendEvent(eventName, eventValues);
            }
        }
    }

    /**
     * Both AppsFlyerProvider methods cast to the concrete impl classes and act on the same
     * singleton instance that init configured.
     */
    @NonNull
    @Override
    public String getAppsFlyerId() {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        return appsFlyer.getAppsFlyerId();
    }

    @Override
    public void setCustomerUserId(@NonNull String userId) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        appsFlyer.setCustomerUserId(userId);
    }
}
