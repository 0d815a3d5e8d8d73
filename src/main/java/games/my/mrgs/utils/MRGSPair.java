package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * Two values, either of which may be null; equal when both sides are equal.
 */
public class MRGSPair<F, S> {
    @Nullable
    public final F first;
    @Nullable
    public final S second;

    public MRGSPair(@Nullable F first, @Nullable S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MRGSPair)) {
            return false;
        }
        MRGSPair<?, ?> other = (MRGSPair<?, ?>) o;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
