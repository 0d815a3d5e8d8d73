/*
 * Wraps the long id of the ticket that an account deletion request opened. Only the library
 * creates one, from the server's reply.
 */
package games.my.mrgs.support;

import androidx.annotation.RestrictTo;

/**
 * The support ticket that an account deletion request opened; its id cancels the request.
 */
public final class MRGSMyGamesSupportTicket {
    private final long id;

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public MRGSMyGamesSupportTicket(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
