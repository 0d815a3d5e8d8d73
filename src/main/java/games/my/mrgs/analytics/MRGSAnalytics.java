/*
 * Public analytics API, reached through a lazily made singleton.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Public analytics API: the AppsFlyer wrapper and custom events.
 */
public abstract class MRGSAnalytics {

    private static volatile MRGSAnalytics instance;

    /**
     * The one instance is always an AnalyticsImpl; the module and BillingCheckHandler cast to it.
     */
    @NonNull
    public static MRGSAnalytics getInstance() {
        // Reads the volatile field once into a local. The lock is taken only while no instance
        // exists, and a second check inside it keeps two threads from both making one.
        MRGSAnalytics local = instance;
        if (local == null) {
            synchronized (MRGSAnalytics.class) {
                local = instance;
                if (local == null) {
                    instance = local = new AnalyticsImpl();
                }
            }
        }
        return local;
    }

    protected MRGSAnalytics() {
    }

    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();

    /**
     * Sends a custom event to AppsFlyer; does nothing when AppsFlyer is not set up.
     */
    public abstract void sendEvent(@NonNull String eventName, Map<String, Object> values);
}
