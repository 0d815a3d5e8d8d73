package games.my.mrgs.support.internal.api.data;

import androidx.annotation.NonNull;

/**
 * The user's unread support messages, and whether the user has ever written to support.
 */
public final class UnreadMessages {
    public final int unread;
    public final boolean hasUser;

    public UnreadMessages(int unread, boolean hasUser) {
        this.unread = unread;
        this.hasUser = hasUser;
    }

    @NonNull
    @Override
    public String toString() {
        return "UnreadMessages{unread=" + unread + ", hasUser=" + hasUser + "}";
    }
}
