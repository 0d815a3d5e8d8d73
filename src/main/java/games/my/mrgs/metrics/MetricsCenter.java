/*
 * Sends each metric as its own request through the transfer manager, wrapped in a one-element
 * metrics list. The single shared instance holds no state.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Sends metrics to the SDK server as event_metrics_add requests.
 */
public final class MetricsCenter {
    public static final String ACTION = "event_metrics_add";

    private static final MetricsCenter INSTANCE = new MetricsCenter();

    private MetricsCenter() {
    }

    @NonNull
    public static MetricsCenter getInstance() {
        return INSTANCE;
    }

    public void addEvent(@NonNull MetricEvent event) {
        // Even a single event goes in a list, because the server reads POST "metrics" as a list.
        MRGSList metrics = new MRGSList();
        metrics.add(event.toMap());
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", ACTION));
        request.put("POST", new MRGSMap("metrics", metrics));
        // Unlike the remote-config and support requests, this one sets no SENDING_PARAMS.
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
