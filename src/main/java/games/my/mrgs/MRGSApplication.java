/*
 * Process-wide holder of the app id, which MRGService.start writes and the rest of the SDK reads.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * The game's application as the SDK server knows it.
 */
public final class MRGSApplication {
    private static final MRGSApplication INSTANCE = new MRGSApplication();

    /**
     * Null until MRGService.start; volatile so threads other than the starting one see the id.
     */
    private volatile String appId;

    private MRGSApplication() {
    }

    @NonNull
    public static MRGSApplication getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }
}
