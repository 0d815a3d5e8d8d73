/*
 * Process-wide holder of the game's current user id. It passes each new id to the running service,
 * when there is one.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user, as the game names it.
 */
public final class MRGSUsers {
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    /**
     * Volatile, so an id set on one thread is seen by readers on others.
     */
    private volatile String currentUserId;

    private MRGSUsers() {
    }

    @NonNull
    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the user the game is played by; AppsFlyer gets it too when analytics started.
     */
    public void setCurrentUserId(@NonNull String userId) {
        // The id is stored before the service is told, so a getCurrentUserId call from inside
        // onCurrentUserChanged already sees the new value.
        currentUserId = userId;
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // Null before MRGService.start; the id is then only stored. The cast holds because start
        // only ever installs an MRGServiceImpl.
        if (service != null) {
            service.onCurrentUserChanged(userId);
        }
    }

    @Nullable
    public String getCurrentUserId() {
        return currentUserId;
    }

    @NonNull
    public Optional<String> getCurrentUserIdOptional() {
        // An unset id gives an empty Optional.
        return Optional.ofNullable(currentUserId);
    }
}
