/*
 * Records analytics: numeric metric events and purchase events. Every metric overload fills in
 * defaults and ends in one of two four-argument methods, one taking an int id and one taking a
 * String id. Each of these logs the call, builds a MetricEvent for MetricsCenter and forwards the
 * same numbers to MRGSMobTrackingDispatcher. Purchases take a separate path: a Google purchase is
 * also handed to the tracking dispatcher with its store data, and every purchase is turned into a
 * request and queued for sending through MRGSTransferManager.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

import java.util.Locale;

public final class MRGSMetrics {

  public static final int APP_RUN = -1;
  public static final int APP_RUN_REG_OBJECT = 1;
  public static final int APP_RUN_RESUME_OBJECT = 2;
  public static final int APP_RUN_CLEAN_START_OBJECT = 3;
  public static final int NOTIFICATION_SHOW = -6;
  public static final int NOTIFICATION_CLICK = -7;

  private static final String LOG_TAG = "[METRICS] ";

  /**
   * Missing arguments default to value 1, level 0 and object 0. For example, addMetric(5) calls
   * (5, 1), then (5, 1, 0), then (5, 1, 0, 0).
   */
  public static void addMetric(int metric) {
    addMetric(metric, 1);
  }

  public static void addMetric(String metric) {
    addMetric(metric, 1);
  }

  public static void addMetric(int metric, int value) {
    addMetric(metric, value, 0);
  }

  public static void addMetric(String metric, int value) {
    addMetric(metric, value, 0);
  }

  public static void addMetric(int metric, int value, int level) {
    addMetric(metric, value, level, 0);
  }

  public static void addMetric(String metric, int value, int level) {
    addMetric(metric, value, level, 0);
  }

  public static void addMetric(int metric, int value, int level, int object) {
    // Locale.US keeps the number formatting in the log line the same whatever the device locale
    // is.
    MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%d, %d, %d, %d)", metric, value, level, object));
    MetricEvent event = MetricEvent.newEvent(metric)
            .setValue(value)
            .setLevel(level)
            .setObjectId(object)
            .build();
    // The event is stored in MetricsCenter before the dispatcher is called, and nothing here
    // catches exceptions. If building or adding the event throws, the dispatcher is not reached.
    MetricsCenter.getInstance().addEvent(event);

    MRGSMobTrackingDispatcher.dispatchMetricEvent(metric, value, level, object);
  }

  public static void addMetric(String metric, int value, int level, int object) {
    MRGSLog.v(LOG_TAG + String.format(Locale.US, "addMetric(%s, %d, %d, %d)", metric, value, level, object));
    // This follows the same steps as the int variant, with the metric identified by a String.
    MetricEvent event = MetricEvent.newEvent(metric)
            .setValue(value)
            .setLevel(level)
            .setObjectId(object)
            .build();
    MetricsCenter.getInstance().addEvent(event);

    MRGSMobTrackingDispatcher.dispatchMetricEvent(metric, value, level, object);
  }

  /**
   * <p>Sends MRGSPurchaseEvent for MRG Services and mobile analytics SDK.</p>
   *
   * @param purchaseEvent A built object to send.
   */
  public static void addPurchase(@NonNull MRGSPurchaseEvent purchaseEvent) {
    MRGSLog.function();
    // This is marked before the try block, so it is recorded even when sending the purchase later
    // fails.
    MRGSIntegrationCheck.getInstance().setBankSendPaymentInfoCalled();
    try {
      // Only the Google subtype carries SKU details, purchase data and signature. Other purchase
      // events skip the tracking dispatcher and are only buffered.
      if (purchaseEvent instanceof MRGSPurchaseEvent.GooglePurchaseEvent) {
        MRGSPurchaseEvent.GooglePurchaseEvent eventWithData = (MRGSPurchaseEvent.GooglePurchaseEvent) purchaseEvent;
        MRGSMobTrackingDispatcher.dispatchPurchase(eventWithData.skuDetails,
                eventWithData.purchaseData,
                eventWithData.dataSignature);
      }
      // Every purchase event reaches this point unless the dispatcher call above throws. In that
      // case, buffering is skipped for that event.
      MRGSTransferManager.addToSendingBuffer(purchaseEvent.toRequest());
    } catch (Throwable e) {
      // Any Throwable is logged and swallowed, so a failed purchase report never propagates to the
      // caller.
      MRGSLog.error("MRGSMetrics.addPurchase(), exception: " + e);
    }
  }
}
