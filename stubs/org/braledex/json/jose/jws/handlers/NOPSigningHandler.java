// Stand-in for the outside JOSE library's handler of unsigned tokens.
package org.braledex.json.jose.jws.handlers;

import org.braledex.json.jose.jws.JwsAlgorithm;

/**
 * The handler of alg none: signs with an empty signature and verifies only an empty one.
 */
public class NOPSigningHandler implements SigningHandler {

    @Override
    public byte[] sign(JwsAlgorithm algorithm, byte[] data) {
        return new byte[0];
    }

    @Override
    public boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature) {
        return signature.length == 0;
    }
}
