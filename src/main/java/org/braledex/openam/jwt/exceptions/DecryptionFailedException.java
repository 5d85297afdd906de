/*
 * Checked exception carrying only a message, raised when a JWE cannot be decrypted.
 */
package org.braledex.openam.jwt.exceptions;

/**
 * Thrown when a JWE cannot be decrypted with any of the candidate keys, or its header is not the expected one.
 */
public class DecryptionFailedException extends Exception {

    /**
     * Kept fixed because Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what failed
     */
    public DecryptionFailedException(String message) {
        super(message);
    }
}
