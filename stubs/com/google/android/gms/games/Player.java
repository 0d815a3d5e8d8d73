package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Play Games' Player: the player of a signed-in account, with the URIs of the images
 * that the run gave it (null where none).
 */
public final class Player {
    private final String playerId;
    private final String displayName;
    private final Uri iconImageUri;
    private final Uri hiResImageUri;

    Player(String playerId, String displayName, Uri iconImageUri, Uri hiResImageUri) {
        this.playerId = playerId;
        this.displayName = displayName;
        this.iconImageUri = iconImageUri;
        this.hiResImageUri = hiResImageUri;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return iconImageUri;
    }

    public Uri getHiResImageUri() {
        return hiResImageUri;
    }
}
