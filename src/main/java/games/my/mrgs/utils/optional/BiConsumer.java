package games.my.mrgs.utils.optional;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
