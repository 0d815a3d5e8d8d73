/*
 * Pairs an HTTP status code with the data read from the answer's body.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A support server's answer: its HTTP code and the data read from its body.
 */
public final class Response<T> {
    /**
     * The code is kept only for toString, and there is no getter for it.
     */
    private final int code;
    @Nullable
    private final T data;

    public Response(int code, @Nullable T data) {
        this.code = code;
        this.data = data;
    }

    @Nullable
    public T getData() {
        return data;
    }

    @NonNull
    @Override
    public String toString() {
        return "Response{code=" + code + ", data=" + data + "}";
    }
}
