/*
 * Turns the game's social events into server requests. Each public method builds a POST map, and
 * report wraps it with a GET map naming the action. The request is then queued through
 * MRGSTransferManager.addToSendingBuffer rather than sent at once.
 */
package games.my.mrgs;

import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Reports the game's social events (logins, users, friends, invites) to the SDK server.
 */
public final class MRGSSocial {

    private MRGSSocial() {
    }

    public static void onLogin(@NonNull String social) {
        report("socialLogin", new MRGSMap("social", social));
    }

    /**
     * The keys of the bundle (social, userId, name, accessToken, expirationDate, …) are sent as they are.
     */
    public static void setUserInfo(@NonNull Bundle userInfo) {
        MRGSMap post = new MRGSMap();
        for (String key : userInfo.keySet()) {
            // Every bundle value is copied under its own key with no filtering.
            post.put(key, userInfo.get(key));
        }
        report("socialUserInfo", post);
    }

    public static void setFriends(@NonNull String social, int count, @NonNull Bundle extra) {
        MRGSMap post = new MRGSMap("social", social);
        post.put("count", count);
        // Extra keys are written after "social" and "count", so an extra key named "count"
        // replaces the count argument.
        for (String key : extra.keySet()) {
            post.put(key, extra.get(key));
        }
        report("socialFriends", post);
    }

    public static void onInvite(@NonNull String social, int count) {
        MRGSMap post = new MRGSMap("social", social);
        post.put("count", count);
        report("socialInvite", post);
    }

    private static void report(String action, MRGSMap post) {
        // Every request has the same shape, {"GET": {"action": …}, "POST": {…}}; only the action
        // name and the POST map differ.
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
