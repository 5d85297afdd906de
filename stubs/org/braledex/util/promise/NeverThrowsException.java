// Stand-in for the outside library's marker of a promise that cannot fail.
package org.braledex.util.promise;

/**
 * The exception of a promise that never fails.
 */
public final class NeverThrowsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }
}
