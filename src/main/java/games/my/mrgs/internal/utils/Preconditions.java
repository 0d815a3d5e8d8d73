/*
 * Throws on a bad argument and otherwise returns it, so a check can wrap an assignment inline.
 */
package games.my.mrgs.internal.utils;

import androidx.annotation.Nullable;

/**
 * Argument checks; each throws IllegalArgumentException with the given message.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(@Nullable T reference, String message) {
        // The argument is returned unchanged, as in x = checkNotNull(x, "...").
        if (reference == null) {
            throw new IllegalArgumentException(message);
        }
        return reference;
    }

    public static String checkStringNotEmpty(@Nullable String text, String message) {
        // Only null and "" are rejected; whitespace such as " " passes.
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return text;
    }
}
