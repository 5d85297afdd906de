// Stand-in for the outside secrets library's missing-secret exception.
package org.braledex.secrets;

/**
 * Thrown when no secret answers a lookup.
 */
public class NoSuchSecretException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what was looked up
     */
    public NoSuchSecretException(String message) {
        super(message);
    }
}
