package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Play Games' Player: the player of a signed-in account, without images.
 */
public final class Player {
    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return null;
    }

    public Uri getHiResImageUri() {
        return null;
    }
}
