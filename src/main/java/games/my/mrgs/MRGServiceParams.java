/*
 * Start settings of the SDK. init checks that the app id is not empty and the platform is set,
 * then builds the object. The server URL and the billing flag are changed afterwards through
 * setters.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;

/**
 * Settings of the SDK's start: the app id, the platform and the SDK server's address.
 */
public final class MRGServiceParams {

    @NonNull
    private final String appId;

    @NonNull
    private final MRGSPlatform platform;

    /**
     * Null means the production server.
     */
    @Nullable
    private String serverUrl;

    /**
     * Read through shouldUseMyGamesBillingOnly; false unless the game turns it on.
     */
    private boolean useMyGamesBillingOnly = false;

    private MRGServiceParams(@NonNull final String appId, @NonNull final MRGSPlatform platform) {
        this.appId = appId;
        this.platform = platform;
    }

    @NonNull
    public static MRGServiceParams init(@NonNull final String appId, @NonNull final MRGSPlatform platform) {
        // Both checks run before construction, so an object built by init always has a non-empty
        // app id and a platform.
        Preconditions.checkStringNotEmpty(appId, "MRGService appId cannot be null or empty.");
        Preconditions.checkNotNull(platform, "MRGService platform cannot be null.");
        return new MRGServiceParams(appId, platform);
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * Points the SDK at another server, e.g. "http://127.0.0.1:8080/".
     */
    public void setServerUrl(@Nullable final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    @Nullable
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * By default - <b>false</b>.
     */
    public void setUseMyGamesBillingOnly(final boolean useMyGamesBillingOnly) {
        this.useMyGamesBillingOnly = useMyGamesBillingOnly;
    }

    public boolean shouldUseMyGamesBillingOnly() {
        return useMyGamesBillingOnly;
    }
}
