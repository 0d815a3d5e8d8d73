package games.my.mrgs.utils;

import androidx.annotation.Nullable;

public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(@Nullable CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable CharSequence text) {
        return !isEmpty(text);
    }
}
