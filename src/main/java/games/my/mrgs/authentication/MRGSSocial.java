/*
 * Social features of a network beside login: friends, users by id and game requests. Every call
 * answers through a callback with an onSuccess and an onError. FriendsCallback serves both
 * getFriends and getUsersWithId, while a single user comes back through
 * MRGSAuthentication.UserCallback.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * Social features of a network beside its login: friends, users by id and game requests.
 */
public interface MRGSSocial {

    interface FriendsCallback {
        void onSuccess(@NonNull List<MRGSUser> friends);

        void onError(@NonNull MRGSError error);
    }

    /**
     * Receives the ids of the request's recipients.
     */
    interface GameRequestResultCallback {
        void onSuccess(@NonNull List<String> requestIds);

        void onError(@NonNull MRGSError error);
    }

    /**
     * Receives the pending game requests as an MRGSList.
     */
    interface GameRequestCallback {
        void onSuccess(@NonNull MRGSList requests);

        void onError(@NonNull MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(@NonNull MRGSError error);
    }

    interface ShareCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    void getFriends(@NonNull FriendsCallback callback);

    void getUserWithId(@NonNull String socialUid, @NonNull MRGSAuthentication.UserCallback callback);

    void getUsersWithId(@NonNull List<String> socialUids, @NonNull FriendsCallback callback);

    void sendGameRequest(@Nullable String requestMessage, @Nullable String filterType, boolean allowFiltering,
                         @NonNull GameRequestResultCallback callback);

    /**
     * Like the overload above, but with optional recipient ids.
     */
    void sendGameRequest(@Nullable String requestMessage, @Nullable String filterType, boolean allowFiltering,
                         @Nullable List<String> recipientIds, @NonNull GameRequestResultCallback callback);

    void getGameRequests(@NonNull GameRequestCallback callback);

    /**
     * Deletes one request by id; success carries no data.
     */
    void deleteGameRequest(@NonNull String requestId, @NonNull GameRequestDeleteCallback callback);
}
