// Stand-in for the outside library's asynchronous result, here always already resolved.
package org.braledex.util.promise;

/**
 * The result of a lookup: a value, or the exception that it failed with.
 *
 * @param <V> the value type
 * @param <E> the exception it may fail with
 */
@FunctionalInterface
public interface Promise<V, E extends Exception> {

    /**
     * @return the value
     * @throws E if the lookup failed
     */
    V getOrThrowUninterruptibly() throws E;
}
