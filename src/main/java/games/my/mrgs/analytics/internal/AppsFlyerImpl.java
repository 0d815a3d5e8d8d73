/*
 * Wraps the AppsFlyer SDK singleton for MRGS. init stores the context and settings, configures the
 * SDK and chooses how the customer user id is supplied; start later begins tracking and sends
 * cumulative session-time milestone events. Every public operation checks that init stored
 * settings and does nothing otherwise. Conversion and attribution callbacks from the SDK are
 * cached in fields so that a listener registered afterwards still receives them. Milestones
 * compare a stored total session time with a stored last-reported value, so a threshold already
 * covered by the last reported value is not sent again.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class AppsFlyerImpl extends MRGSAppsFlyer {

    private static final String PREFS_FILE_NAME = "mrgservice.comon.analytics_shared_preferences";
    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "mrgs.analytics.last_reported_total_session_time";
    private static final String ENABLE_SEND_SESSION_TIME_KEY = "allow_send_session_time_to_user";
    private static final String APPSFLYER_HOST = "appsflyersdk.com";
    private static final String allSessionKey = "allSessionKey";

    private static final String EVENT_SESSIONS_TOTAL_TIME_10_MIN = "mrgs_cumulative_session_time_10min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_90_MIN = "mrgs_cumulative_session_time_90min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";

    /**
     * Thresholds are in seconds: 600, 1800, 3600, 5400 and 10800.
     */
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    private Context context = null;
    private MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams;
    private boolean needCollectOaid = false;
    /**
     * Set when init asks the SDK to wait for a customer user id. The next setCustomerUserId call
     * clears it and uses the SDK call that also logs the session.
     */
    private boolean isStillWaitForCustomerUserId = false;

    /**
     * Last conversion and attribution results and errors, kept so that setConversionListener can
     * replay them to a listener registered after the SDK reported.
     */
    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();
    private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();
    /**
     * Registered with the SDK in init. Each callback converts its payload to a JSON string where
     * needed, caches it in the matching field, and forwards it to the app listener if one is
     * already set.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onConversionDataSuccess(Map<String, Object> map) {
            // The SDK map is copied into an MRGSMap so it can be serialised with asJsonString.
            MRGSMap data = new MRGSMap();
            data.putAll(map);
            conversionData = Optional.ofNullable(data.asJsonString());

            if (conversionListener.isPresent() && conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            conversionDataError = Optional.ofNullable(error);

            if (conversionListener.isPresent() && conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> map) {
            MRGSMap data = new MRGSMap();
            data.putAll(map);
            appOpenAttribution = Optional.ofNullable(data.asJsonString());

            if (conversionListener.isPresent() && appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String error) {
            appOpenAttributionError = Optional.ofNullable(error);

            if (conversionListener.isPresent() && appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(appOpenAttributionError.get());
            }
        }
    };

    /**
     * Must follow setCollectOaid, because the OAID flag is read and handed to the SDK here and not
     * later.
     */
    void init(@NonNull Context context, @NonNull MRGSExternalSDKParams.AppsFlyerParams params) {
        this.context = context;
        // Storing the params is what makes isEnable true, so the guarded methods act only after
        // this point.
        this.appsFlyerParams = params;

        debug("init");
        MRGSIntegrationCheck.getInstance().analyticsInitialized();

        AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();

        appsFlyerLib.setHost("", APPSFLYER_HOST);
        final String devKey = params.getDevKey();
        // Turns on session-time reporting only when both stored values are still zero. This check
        // runs on every init but writes the flag only in that case.
        checkSendSessionTimeEnabled();
        appsFlyerLib.init(devKey, conversionListenerProxy, context.getApplicationContext());

        if (params.isDebuggable()) {
            AppsFlyerProperties.getInstance().set("shouldLog", true);
            AppsFlyerProperties.getInstance().set("logLevel", 5);
        }

        appsFlyerLib.setCollectOaid(needCollectOaid);

        String oneLink = params.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(oneLink)) {
            MRGSLog.d(TAG + " setAppInviteOneLink: " + oneLink);
            appsFlyerLib.setAppInviteOneLink(oneLink);
        }

        // Customer user id selection is skipped entirely after forceCustomerUserId. With
        // forwarding enabled, the current MRGS user id is used; if there is none and waiting is
        // enabled, the SDK is told to wait for one. Without forwarding, the device OpenUDID is set
        // once the asynchronous callback delivers it.
        if (isMRGSUserIdEnabled) {
            if (params.getForwardUserIdEnabled()) {
                final String userId = MRGSUsers.getInstance().getCurrentUserId();
                if (userId != null) {
                    appsFlyerLib.setCustomerUserId(userId);
                } else if (params.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d(TAG + " wait customer user Id enabled");
                    isStillWaitForCustomerUserId = true;
                    // While waiting, the SDK holds back until setCustomerIdAndLogSession is called
                    // from setCustomerUserId.
                    appsFlyerLib.waitForCustomerUserId(true);
                }
            } else {
                MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
                    @Override
                    public void result(String openUDID) {
                        AppsFlyerLib.getInstance().setCustomerUserId(openUDID);
                        MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + openUDID);
                    }
                };
                MRGSDevice.getInstance().getOpenUDID(callback);
            }
        }
    }

    @VisibleForTesting
    boolean isEnable() {
        return (appsFlyerParams != null);
    }

    private void debug(String s) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, s);
        }
    }

    boolean isForwardMetricsEnabled() {
        return (appsFlyerParams != null) && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return (appsFlyerParams != null) && appsFlyerParams.isForwardPaymentsEnabled();
    }

    void start(@NonNull Activity activity) {
        if (isEnable()) {
            MRGSIntegrationCheck.getInstance().analyticsStartWasCalled();
            AppsFlyerLib.getInstance().start(activity);
            trackTotalSession();
        }
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        // Returns the SDK's AppsFlyer UID, or an empty string when the UID is null or init never
        // stored settings.
        if (isEnable()) {
            final String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return (uid == null) ? "" : uid;
        } else {
            MRGSLog.d(TAG +" cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        }
        return "";
    }

    @NonNull
    @Override
    public String getCustomerUserId() {
        String customerUserId = null;
        if (isEnable()) {
            // Read from the SDK properties. A missing value and a disabled wrapper both give an
            // empty string.
            customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d(TAG +" cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }
        return (customerUserId == null) ? "" : customerUserId;
    }

    @Override
    public void setConversionListener(@NonNull MRGSAppsFlyerConversionListener conversionListener) {
        this.conversionListener = Optional.of(conversionListener);

        // Replays any cached results at once, in the order success, failure, app-open attribution,
        // attribution failure, so a late listener is not left without data.
        sendConvertionDataIfNeeded(conversionListener);
    }

    private void sendConvertionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
        if (listener != null) {
            if (conversionData.isPresent()) {
                listener.onConversionDataSuccess(conversionData.get());
            }

            if (conversionDataError.isPresent()) {
                listener.onConversionDataFail(conversionDataError.get());
            }

            if (appOpenAttribution.isPresent()) {
                listener.onAppOpenAttribution(appOpenAttribution.get());
            }

            if (appOpenAttributionError.isPresent()) {
                listener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    void sendPurchase(@NonNull String productId, @NonNull String orderId, @NonNull String currency, int quantity, double price) {

        if (!isEnable())
            return;
        debug("sendPurchase: " + price + " " + currency);

        // A TreeMap keeps the event keys in sorted order. The price is already in currency units,
        // for example 1.99 rather than micros.
        Map<String, Object> params = new TreeMap<>();
        params.put("af_content_id", productId);
        params.put("af_order_id", orderId);
        params.put("af_currency", currency);
        params.put("af_quantity", quantity);
        params.put("af_revenue", price);

        AppsFlyerLib.getInstance().setCurrencyCode(currency);

        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", params);
    }

    @Override
    public void sendEvent(@NonNull String eventName, String jsonEventValues) {
        if (!isEnable())
            return;

        // The parsed map may be null; the event is still sent, with a null value map.
        Map eventValues = MRGSJson.mapWithString(jsonEventValues);

        sendEvent(eventName, eventValues);
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map eventValues) {
        if (!isEnable())
            return;
        debug("sendEvent " + eventName + " = " + eventValues);
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }

    /**
     * Does nothing after forceCustomerUserId or when id forwarding is off. It reads the stored
     * settings directly, so it must only be called after init has stored them.
     */
    public void setCustomerUserId(@NonNull String userId) {
        if (!isMRGSUserIdEnabled)
            return;

        if (!appsFlyerParams.getForwardUserIdEnabled())
            return;

        MRGSLog.d(TAG + " set customer user Id: " + userId);
        // The first id after init put the SDK into waiting mode goes through
        // setCustomerIdAndLogSession so the held-back session is logged. Later ids only update the
        // customer user id.
        if (isStillWaitForCustomerUserId) {
            isStillWaitForCustomerUserId = false;
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, MRGService.getAppContext());
        } else {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }
    }

    void setCollectOaid(boolean needCollectOaid) {
        this.needCollectOaid = needCollectOaid;
    }

    /**
     * Example: with both stored values at 0, the flag is written as true. The shown code never
     * writes it back to false, so once set it stays on.
     */
    private void checkSendSessionTimeEnabled(){
        if (loadTotalSessionTime() == 0 && getLastReportedTime() == 0) {
            setSendSessionTimeEnabled();
        }
    }

    /**
     * Example: a total of 2000 s with 700 s last reported sends only the 30-minute event, since
     * 700 is already past 600 and 2000 has not reached 3600. The last reported value then becomes
     * 2000.
     */
    private void trackTotalSession() {
        if (!isSendSessionTimeEnabled()){
            MRGSLog.d(TAG + " sending session time is disabled.");
            return;
        }

        long totalSessionTimeSec = loadTotalSessionTime();

        MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                totalSessionTimeSec / 60, getLastReportedTime() / 60));

        if (totalSessionTimeSec >= TEN_MINUTES && (getLastReportedTime() < TEN_MINUTES)) {
            // The cast picks the Map overload of sendEvent, which would otherwise be ambiguous
            // with the String overload for a null argument.
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_10_MIN, (Map) null);
        }

        if (totalSessionTimeSec >= THIRTY_MINUTES && (getLastReportedTime() < THIRTY_MINUTES)) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, (Map) null);
        }

        if (totalSessionTimeSec >= ONE_HOURS && (getLastReportedTime() < ONE_HOURS)) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, (Map) null);
        }

        if (totalSessionTimeSec >= NINETY_MINUTES && (getLastReportedTime() < NINETY_MINUTES)) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_90_MIN, (Map) null);
        }

        if (totalSessionTimeSec >= THREE_HOURS && (getLastReportedTime() < THREE_HOURS)) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, (Map) null);
        }

        // Stored after every check, even when no event was sent, so the next start compares
        // against this total.
        setLastReportedTime(totalSessionTimeSec);
    }

    private long loadTotalSessionTime() {
        // Defaults to 0 when nothing was stored.
        return MRGS.getUserDefaults(allSessionKey, 0);
    }

    private long getLastReportedTime() {
        return MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
    }

    private void setLastReportedTime(long lastReportedTimeSec) {
        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, lastReportedTimeSec);
    }

    private void setSendSessionTimeEnabled() {
        // Kept in a separate preferences file from the session values, which go through MRGS user
        // defaults.
        MRGSSharedPreferences.newInstance(PREFS_FILE_NAME).edit()
                .putBoolean(ENABLE_SEND_SESSION_TIME_KEY, true)
                .apply();
    }

    private boolean isSendSessionTimeEnabled() {
        return MRGSSharedPreferences.newInstance(PREFS_FILE_NAME)
                .getBoolean(ENABLE_SEND_SESSION_TIME_KEY, false);
    }

}
