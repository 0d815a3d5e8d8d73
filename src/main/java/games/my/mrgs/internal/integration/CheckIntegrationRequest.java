/*
 * Builds the parameter map for the integration-check call: the private constructor puts the action
 * name into the inherited mGet map, and createRequest then puts the platform and two usage flags
 * into the inherited mPost map and returns the result of build().
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class CheckIntegrationRequest extends MRGSRequest {
    public final static String ACTION_INTEGRATION = "checkIntegration";

    static final String PLATFORM_KEY = "platform";

    static final String ACTION_KEY = "action";

    static final String IS_USING_MRGS_BANK_KEY = "is_using_mrgs_bank";

    static final String IS_USING_MRGS_NOTIFICATIONS_KEY = "is_using_mrgs_notifications";

    /**
     * Private, so instances exist only inside createRequest, and each one already carries the
     * action entry.
     */
    private CheckIntegrationRequest() {
        mGet.put(ACTION_KEY, ACTION_INTEGRATION);
    }

    public static MRGSMap createRequest(@NonNull final String platform,
                                        final boolean isUsingMrgsBank,
                                        final boolean isUsingMrgsNotifications) {

        final CheckIntegrationRequest request = new CheckIntegrationRequest();

        // Booleans are sent as integers: true becomes 1 and false becomes 0.
        request.mPost.put(IS_USING_MRGS_BANK_KEY, isUsingMrgsBank ? 1 : 0);
        request.mPost.put(IS_USING_MRGS_NOTIFICATIONS_KEY, isUsingMrgsNotifications ? 1 : 0);
        request.mPost.put(PLATFORM_KEY, platform);

        return request.build();
    }
}
