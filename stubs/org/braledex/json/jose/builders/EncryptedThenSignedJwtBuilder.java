// Stand-in for the outside JOSE library's builder of an encrypted-then-signed JWT.
package org.braledex.json.jose.builders;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.handlers.SigningHandler;

/**
 * Builds a JWS whose payload is a JWE.
 */
public class EncryptedThenSignedJwtBuilder {

    private final EncryptedJwtBuilder encryptedJwtBuilder;
    private final SigningHandler signingHandler;
    private final EncryptedThenSignedJwtHeaderBuilder headerBuilder = new EncryptedThenSignedJwtHeaderBuilder(this);

    EncryptedThenSignedJwtBuilder(EncryptedJwtBuilder encryptedJwtBuilder, SigningHandler signingHandler,
            JwsAlgorithm algorithm) {
        this.encryptedJwtBuilder = encryptedJwtBuilder;
        this.signingHandler = signingHandler;
        headerBuilder.parameters.put("alg", algorithm);
    }

    /**
     * @return the builder of the JWS header
     */
    public EncryptedThenSignedJwtHeaderBuilder headers() {
        return headerBuilder;
    }

    /**
     * @return the JWS, signed over its header and the compact JWE
     */
    public EncryptedThenSignedJwt asJwt() {
        EncryptedJwt payload = encryptedJwtBuilder.asJwt();
        JwsHeader header = new JwsHeader(headerBuilder.parameters);
        byte[] signingInput = SignedJwtBuilderImpl.signingInput(header, payload.build());
        return new EncryptedThenSignedJwt(header, payload, signingInput,
                signingHandler.sign(header.getAlgorithm(), signingInput));
    }
}
