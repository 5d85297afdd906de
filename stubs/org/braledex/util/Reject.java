// Stand-in for the outside utility library's argument checks, which no registry serves.
package org.braledex.util;

/**
 * Rejects null arguments.
 */
public final class Reject {

    private Reject() {
    }

    /**
     * @param object the argument to check
     * @throws NullPointerException if it is null
     */
    public static void ifNull(Object object) {
        checkNotNull(object);
    }

    /**
     * @param object the argument to check
     * @param <T> its type
     * @return the argument
     * @throws NullPointerException if it is null
     */
    public static <T> T checkNotNull(T object) {
        if (object == null) {
            throw new NullPointerException();
        }
        return object;
    }
}
