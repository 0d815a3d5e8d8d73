package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where the SDK server is; MRGServiceParams.setServerUrl points it elsewhere.
 */
public final class MRGSHost {
    static final String PRODUCTION_URL = "https://mrgs.my.games/api/";

    @NonNull
    private final String serverUrl;

    MRGSHost(@Nullable String serverUrl) {
        this.serverUrl = serverUrl == null ? PRODUCTION_URL : serverUrl;
    }

    @NonNull
    public String getServerUrl() {
        return serverUrl;
    }
}
