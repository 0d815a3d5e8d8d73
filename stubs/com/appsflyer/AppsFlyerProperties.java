package com.appsflyer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the AppsFlyer Android SDK's settings (the SDK is not served here). It keeps each
 * setting as text, in memory; AppsFlyerLib keeps what it is told here too ("devKey", "host",
 * "collectOaid", "appInviteOneLink", "currencyCode", "AppUserId"), so a run can read it.
 */
public final class AppsFlyerProperties {
    public static final String APP_USER_ID = "AppUserId";

    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private AppsFlyerProperties() {
    }

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public void set(String key, boolean value) {
        set(key, String.valueOf(value));
    }

    public void set(String key, int value) {
        set(key, String.valueOf(value));
    }

    /**
     * Package-private here, so code outside com.appsflyer can set only boolean and int values,
     * where the AppsFlyer SDK's set(String, String) is public.
     */
    void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * The setting's text, or null when it is not set.
     */
    public String getString(String key) {
        return values.get(key);
    }
}
