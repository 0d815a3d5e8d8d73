package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the AppsFlyer Android SDK's entry point (the SDK is not served here). It sends
 * nothing: it keeps what it is told (settings in AppsFlyerProperties, the events logged with their
 * values, the sessions logged) so a run can read it. Per install (the app's preferences) it makes
 * and keeps one AppsFlyer UID and the install time; each logged session reports the install's
 * conversion data (organic) to the listener given at init. While it waits for the customer user id,
 * start holds the session until setCustomerIdAndLogSession releases it.
 */
public final class AppsFlyerLib {
    private static final String PREFERENCES = "appsflyer-stand-in";
    private static final String UID_KEY = "uid";
    private static final String INSTALL_TIME_KEY = "installTime";
    private static final String LAUNCHES_KEY = "launches";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<Map.Entry<String, Map<String, Object>>> events = new ArrayList<>();
    private AppsFlyerConversionListener conversionListener;
    private boolean waitForCustomerUserId;
    private boolean sessionHeld;
    private int sessions;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK for this app run: a wait or a held session of an earlier run is forgotten.
     */
    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        synchronized (this) {
            this.conversionListener = conversionListener;
            waitForCustomerUserId = false;
            sessionHeld = false;
        }
        AppsFlyerProperties.getInstance().set("devKey", devKey);
        return this;
    }

    public void setHost(String hostPrefix, String hostName) {
        AppsFlyerProperties.getInstance().set("host", hostPrefix + hostName);
    }

    public void setCollectOaid(boolean collectOaid) {
        AppsFlyerProperties.getInstance().set("collectOaid", collectOaid);
    }

    public void setAppInviteOneLink(String oneLinkId) {
        AppsFlyerProperties.getInstance().set("appInviteOneLink", oneLinkId);
    }

    public void setCurrencyCode(String currencyCode) {
        AppsFlyerProperties.getInstance().set("currencyCode", currencyCode);
    }

    public void setCustomerUserId(String customerUserId) {
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, customerUserId);
    }

    public synchronized void waitForCustomerUserId(boolean wait) {
        waitForCustomerUserId = wait;
    }

    /**
     * Sets the id; a session that start held is logged now.
     */
    public void setCustomerIdAndLogSession(String customerUserId, Context context) {
        setCustomerUserId(customerUserId);
        boolean release;
        synchronized (this) {
            release = sessionHeld;
            sessionHeld = false;
            waitForCustomerUserId = false;
        }
        if (release) {
            logSession(context);
        }
    }

    public void start(Context context) {
        synchronized (this) {
            if (waitForCustomerUserId) {
                sessionHeld = true;
                return;
            }
        }
        logSession(context);
    }

    public String getAppsFlyerUID(Context context) {
        return install(context).getString(UID_KEY, null);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Map<String, Object> values = eventValues == null ? null : new HashMap<>(eventValues);
        synchronized (this) {
            events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, values));
        }
    }

    /**
     * The values of each event logged under this name, oldest first (null where none were given).
     */
    public synchronized List<Map<String, Object>> getLoggedEvents(String eventName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : events) {
            if (event.getKey().equals(eventName)) {
                result.add(event.getValue());
            }
        }
        return result;
    }

    public synchronized int getLoggedSessions() {
        return sessions;
    }

    private void logSession(Context context) {
        SharedPreferences preferences = install(context);
        int launches = preferences.getInt(LAUNCHES_KEY, 0);
        preferences.edit().putInt(LAUNCHES_KEY, launches + 1).apply();
        AppsFlyerConversionListener listener;
        synchronized (this) {
            sessions++;
            listener = conversionListener;
        }
        if (listener != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("install_time", format.format(new Date(preferences.getLong(INSTALL_TIME_KEY, 0))));
            data.put("is_first_launch", launches == 0);
            // Called at once on the thread that logged the session, where the SDK delivers
            // conversion data later, after its server answers.
            listener.onConversionDataSuccess(data);
        }
    }

    /**
     * The install's preferences, with its UID and install time made on first use.
     */
    private static synchronized SharedPreferences install(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (!preferences.contains(UID_KEY)) {
            long now = System.currentTimeMillis();
            String uid = now + "-" + Long.toHexString(new SecureRandom().nextLong());
            preferences.edit().putString(UID_KEY, uid).putLong(INSTALL_TIME_KEY, now).apply();
        }
        return preferences;
    }
}
