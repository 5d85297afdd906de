// Stand-in for the outside JOSE library's exception for a malformed JWT.
package org.braledex.json.jose.exceptions;

/**
 * Thrown when a JWT, or what it carries, is not of the expected form.
 */
public class InvalidJwtException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what is wrong
     * @param cause what found it
     */
    public InvalidJwtException(String message, Throwable cause) {
        super(message, cause);
    }
}
