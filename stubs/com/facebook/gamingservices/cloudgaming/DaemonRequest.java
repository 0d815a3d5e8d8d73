/*
 * Stand-in for the Facebook SDK's cloud-gaming DaemonRequest (com.facebook:facebook-gamingservices),
 * which is not served here: only its callback type, which InAppPurchaseLibrary answers through.
 */
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public final class DaemonRequest {

    private DaemonRequest() {
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
