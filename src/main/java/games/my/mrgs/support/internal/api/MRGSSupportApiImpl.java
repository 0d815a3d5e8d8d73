/*
 * Builds each support request as a GET action plus a POST body and queues it with SEND_NOW. The
 * key constants are public because the reply handlers read the same keys. TICKET_ID is both the
 * cancel body's key and the key read from a deletion reply.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Sends the support requests through the transfer manager, at once, to the SDK server of the app
 * (alias) that the transfer manager names.
 */
public final class MRGSSupportApiImpl implements MRGSSupportApi {
    /**
     * The action names also select which handler hears the reply.
     */
    public static final String ACTION_DELETE_PROFILE = "support_deleteProfile";
    public static final String ACTION_CANCEL_PROFILE_DELETION = "support_cancelProfileDeletion";
    public static final String USER_ID = "userId";
    public static final String OPEN_UDID = "openUDID";
    public static final String TICKET_ID = "ticketId";

    public MRGSSupportApiImpl(@NonNull String alias, @NonNull MRGSHost host) {
    }

    @Override
    public void deleteProfile(@NonNull String userId, @NonNull String openUDID) {
        MRGSMap post = new MRGSMap(USER_ID, userId);
        post.put(OPEN_UDID, openUDID);
        send(ACTION_DELETE_PROFILE, post);
    }

    @Override
    public void cancelProfileDeletion(@NonNull String userId, long ticketId) {
        MRGSMap post = new MRGSMap(USER_ID, userId);
        // The ticket id is stored as a long, which CancelProfileDeletionHandler later reads back
        // from this same map.
        post.put(TICKET_ID, ticketId);
        send(ACTION_CANCEL_PROFILE_DELETION, post);
    }

    private static void send(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", post);
        // SEND_NOW asks for immediate sending, as a deletion answer is waited on.
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
