/*
 * Turns the server's reply to a deletion cancel into one call of onCancelAccountDeletion. The
 * ticket id is read back from the request that was sent, so the result reaches the callers waiting
 * on that ticket. A null error means success.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.common.MRGSSupportError;
import games.my.mrgs.utils.MRGSJson;

/**
 * Hands the server's answer to a deletion cancel to the callers waiting on that ticket: none on
 * success, TICKET_NOT_FOUND when the server refuses the ticket, an error on every other path.
 */
public final class CancelProfileDeletionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private final MRGSMyGamesSupport support;

    public CancelProfileDeletionHandler(@NonNull MRGSMyGamesSupport support) {
        this.support = support;
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        MRGSMap reply = MRGSJson.mapWithString(response);
        if (reply == null) {
            // An unparsable body counts as UNKNOWN_ERROR, and the raw response is kept in the
            // message.
            support.onCancelAccountDeletion(ticketId(request), MRGSSupportError.newError(
                    MRGSMyGamesSupport.UNKNOWN_ERROR, "Unreadable answer: " + response));
        } else if (reply.get("errorText") != null) {
            // Any errorText becomes TICKET_NOT_FOUND, whatever the text says. The text itself is
            // passed on as the message.
            support.onCancelAccountDeletion(ticketId(request), MRGSSupportError.newError(
                    MRGSMyGamesSupport.TICKET_NOT_FOUND, String.valueOf(reply.get("errorText"))));
        } else {
            support.onCancelAccountDeletion(ticketId(request), null);
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
        // The data argument is not used. The transfer manager's error text becomes the
        // NETWORK_ERROR message.
        support.onCancelAccountDeletion(ticketId(request), MRGSSupportError.newError(MRGSMyGamesSupport.NETWORK_ERROR, error));
    }

    /**
     * The ticket the request was sent for, as the long key its callers wait under.
     */
    private static long ticketId(MRGSMap request) {
        // MRGSSupportApiImpl put the id in as a long, and casting to Number also accepts an
        // Integer if the map holds one.
        return ((Number) request.getFromPath("POST", MRGSSupportApiImpl.TICKET_ID)).longValue();
    }
}
