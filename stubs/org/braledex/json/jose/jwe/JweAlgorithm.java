// Stand-in for the outside JOSE library's JWE key management algorithms, backed by nimbus-jose-jwt's.
package org.braledex.json.jose.jwe;

import com.nimbusds.jose.JWEAlgorithm;

/**
 * The JWE key management algorithms.
 */
public enum JweAlgorithm {
    /** The shared key encrypts the content directly: alg dir. */
    DIRECT(JWEAlgorithm.DIR),
    /** The shared key wraps a content key with AES Key Wrap. */
    A128KW(JWEAlgorithm.A128KW);

    private final JWEAlgorithm joseAlgorithm;

    JweAlgorithm(JWEAlgorithm joseAlgorithm) {
        this.joseAlgorithm = joseAlgorithm;
    }

    /**
     * @return the same algorithm in nimbus-jose-jwt
     */
    public JWEAlgorithm getJoseAlgorithm() {
        return joseAlgorithm;
    }

    /**
     * @param joseAlgorithm an algorithm in nimbus-jose-jwt
     * @return the same algorithm here, or null when it is none of these
     */
    public static JweAlgorithm of(JWEAlgorithm joseAlgorithm) {
        for (JweAlgorithm algorithm : values()) {
            if (algorithm.joseAlgorithm.equals(joseAlgorithm)) {
                return algorithm;
            }
        }
        return null;
    }
}
