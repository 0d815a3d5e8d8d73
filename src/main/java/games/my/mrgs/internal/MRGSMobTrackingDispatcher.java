/*
 * Every method only formats its arguments into a verbose log line tagged [TRACKING]; nothing is
 * sent anywhere.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;

import java.util.Locale;

/**
 * Hands metrics and purchases to the mobile tracking SDKs. This project links none, so it only
 * logs what it would dispatch.
 */
public final class MRGSMobTrackingDispatcher {
    private static final String LOG_TAG = "[TRACKING] ";

    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchMetricEvent(int metric, int value, int level, int object) {
        // Locale.US keeps the digits ASCII whatever the device language, so the log lines read the
        // same on every device.
        MRGSLog.v(LOG_TAG + String.format(Locale.US, "metric(%d, %d, %d, %d)", metric, value, level, object));
    }

    public static void dispatchMetricEvent(String metric, int value, int level, int object) {
        MRGSLog.v(LOG_TAG + String.format(Locale.US, "metric(%s, %d, %d, %d)", metric, value, level, object));
    }

    public static void dispatchPurchase(String skuDetails, String purchaseData, String dataSignature) {
        // The purchase data and signature are joined as given, with no formatting.
        MRGSLog.vp(LOG_TAG + "purchase " + skuDetails + ", " + purchaseData + ", " + dataSignature);
    }
}
