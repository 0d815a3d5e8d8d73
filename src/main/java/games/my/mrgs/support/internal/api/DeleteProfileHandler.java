/*
 * Turns the server's reply to an account deletion request into one call of
 * onRequestAccountDeletion. It passes either a new ticket and no error, or no ticket and an error,
 * never both.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.internal.common.MRGSSupportError;
import games.my.mrgs.utils.MRGSJson;

/**
 * Hands the server's answer to an account deletion request to the waiting callers: the ticket
 * opened, or an error on every other path.
 */
public final class DeleteProfileHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private final MRGSMyGamesSupport support;

    public DeleteProfileHandler(@NonNull MRGSMyGamesSupport support) {
        this.support = support;
    }

    @Override
    public void uploadFinished(String response, MRGSMap request) {
        MRGSMap reply = MRGSJson.mapWithString(response);
        // The ticket is looked up under the same key that MRGSSupportApiImpl uses for cancel
        // requests.
        Object ticketId = reply == null ? null : reply.get(MRGSSupportApiImpl.TICKET_ID);
        // errorText is checked first, so a reply that carries both an error and a ticket id still
        // reports the error.
        if (reply != null && reply.get("errorText") != null) {
            support.onRequestAccountDeletion(null, MRGSSupportError.newError(
                    MRGSMyGamesSupport.UNKNOWN_ERROR, String.valueOf(reply.get("errorText"))));
        } else if (ticketId instanceof Number) {
            support.onRequestAccountDeletion(new MRGSMyGamesSupportTicket(((Number) ticketId).longValue()), null);
        } else {
            support.onRequestAccountDeletion(null, MRGSSupportError.newError(
                    MRGSMyGamesSupport.UNKNOWN_ERROR, "No ticket in the answer: " + response));
        }
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap request) {
        // A transport failure is NETWORK_ERROR, with the transfer manager's text as the message.
        support.onRequestAccountDeletion(null, MRGSSupportError.newError(MRGSMyGamesSupport.NETWORK_ERROR, error));
    }
}
