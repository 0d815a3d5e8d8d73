/*
 * Supplies a value of type T when get is called.
 */
package games.my.mrgs.internal.functions;

public interface Provider<T> {
    T get();
}
