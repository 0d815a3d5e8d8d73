/*
 * Supplies shared no-op functions for use where a callback is required but nothing should happen.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.optional.BiConsumer;

public final class Consumers {

    private Consumers() {
    }

    @NonNull
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        // Each call returns a lambda that ignores both arguments and does nothing.
        return (t, u) -> {
        };
    }
}
