// Stand-in for the outside JOSE library's signing handler.
package org.braledex.json.jose.jws.handlers;

import org.braledex.json.jose.jws.JwsAlgorithm;

/**
 * Signs and verifies a JWS signing input.
 */
public interface SigningHandler {

    /**
     * @param algorithm the JWS algorithm
     * @param data the signing input
     * @return the signature
     */
    byte[] sign(JwsAlgorithm algorithm, byte[] data);

    /**
     * @param algorithm the JWS algorithm of the header
     * @param data the signing input
     * @param signature the signature
     * @return whether the signature is valid for the data
     */
    boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature);
}
