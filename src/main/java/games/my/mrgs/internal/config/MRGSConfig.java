/*
 * Wraps the config map from the server and turns its keys into typed answers, treating a missing
 * or odd key as false.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * The remote config that the SDK server sends.
 */
public final class MRGSConfig {
    @NonNull
    private final MRGSMap values;

    MRGSConfig(@NonNull MRGSMap values) {
        this.values = values;
    }

    public boolean shouldUseLocaleForMyGames() {
        // Boolean.TRUE.equals returns false for a missing key, a null value or a non-Boolean such
        // as the string "true", so only a real Boolean true enables it.
        return Boolean.TRUE.equals(values.get("useLocaleForMyGames"));
    }
}
