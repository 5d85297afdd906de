// Stand-in for the outside JOSE library's exception for a JWE that a key does not decrypt.
package org.braledex.json.jose.exceptions;

/**
 * Thrown when a JWE cannot be decrypted with the given key.
 */
public class JweDecryptionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param cause why decryption failed
     */
    public JweDecryptionException(Throwable cause) {
        super("JWE decryption failed", cause);
    }
}
