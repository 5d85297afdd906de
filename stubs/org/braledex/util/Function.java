// Stand-in for the outside utility library's function that may throw a checked exception.
package org.braledex.util;

/**
 * A function that may throw a checked exception.
 *
 * @param <V> the argument type
 * @param <R> the result type
 * @param <E> the exception it may throw
 */
@FunctionalInterface
public interface Function<V, R, E extends Exception> {

    /**
     * @param value the argument
     * @return the result
     * @throws E if the function fails
     */
    R apply(V value) throws E;
}
