package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

/**
 * Hears the one outcome of an enqueued support request, on a worker thread.
 */
public interface Callback<T> {
    /**
     * The server answered; the response's data is null when the answer held none.
     */
    void onResponse(@NonNull Response<T> response);

    /**
     * The server could not be reached.
     */
    void onFailure(@NonNull Throwable t);
}
