// Stand-in for the outside JOSE library's JWT builder factory.
package org.braledex.json.jose.builders;

import java.security.Key;

import org.braledex.json.jose.jws.handlers.SigningHandler;

/**
 * Starts building a JWT.
 */
public class JwtBuilderFactory {

    /**
     * @param signingHandler the handler that signs the JWS
     * @return a builder of a JWS
     */
    public SignedJwtBuilderImpl jws(SigningHandler signingHandler) {
        return new SignedJwtBuilderImpl(signingHandler);
    }

    /**
     * @param key the encryption key
     * @return a builder of a JWE
     */
    public EncryptedJwtBuilder jwe(Key key) {
        return new EncryptedJwtBuilder(key, null);
    }
}
