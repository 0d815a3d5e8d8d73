package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent; of(null) throws, as java.util.Optional does.
 */
public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        if (value == null) {
            throw new NullPointerException("Optional.of(null)");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }
}
