/*
 * Lists the two account-deletion requests. Callers supply the user id, plus the device's openUDID
 * or the ticket to cancel.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

/**
 * The support requests sent to the SDK server; their replies reach DeleteProfileHandler and
 * CancelProfileDeletionHandler.
 */
public interface MRGSSupportApi {
    void deleteProfile(@NonNull String userId, @NonNull String openUDID);

    void cancelProfileDeletion(@NonNull String userId, long ticketId);
}
