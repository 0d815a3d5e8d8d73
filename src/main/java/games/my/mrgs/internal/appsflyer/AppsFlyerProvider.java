/*
 * Two calls link the core to AppsFlyer: reading its id and setting the customer user id.
 */
package games.my.mrgs.internal.appsflyer;

import androidx.annotation.NonNull;

/**
 * What the core needs of the analytics module's AppsFlyer.
 */
public interface AppsFlyerProvider {
    @NonNull
    String getAppsFlyerId();

    void setCustomerUserId(@NonNull String userId);
}
