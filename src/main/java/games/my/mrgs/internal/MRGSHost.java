/*
 * Resolves both addresses once, at construction, from the optional server URL, so later reads just
 * return a field.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Where the SDK server and the support pages are; MRGServiceParams.setServerUrl points both elsewhere
 * (the support pages then under "support/" of that address).
 */
public final class MRGSHost {
    static final String PRODUCTION_URL = "https://mrgs.my.games/api/";
    static final String PRODUCTION_SUPPORT_URL = "https://support.my.games/";

    @NonNull
    private final String serverUrl;
    @NonNull
    private final String supportUrl;

    MRGSHost(@Nullable String serverUrl) {
        this.serverUrl = serverUrl == null ? PRODUCTION_URL : serverUrl;
        // The support address is the server URL with "support/" appended as is; no separator is
        // added when the given URL lacks a trailing slash.
        this.supportUrl = serverUrl == null ? PRODUCTION_SUPPORT_URL : serverUrl + "support/";
    }

    @NonNull
    public String getServerUrl() {
        return serverUrl;
    }

    @NonNull
    public String getSupportUrl() {
        return supportUrl;
    }
}
