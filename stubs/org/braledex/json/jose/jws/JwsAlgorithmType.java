// Stand-in for the outside JOSE library's kinds of JWS algorithm.
package org.braledex.json.jose.jws;

/**
 * The kind of a JWS algorithm.
 */
public enum JwsAlgorithmType {
    /** No signature. */
    NONE,
    /** A MAC with a shared secret key. */
    HMAC,
    /** An RSA signature. */
    RSA
}
