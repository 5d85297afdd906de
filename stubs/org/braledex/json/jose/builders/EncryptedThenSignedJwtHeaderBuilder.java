// Stand-in for the outside JOSE library's header builder of an encrypted-then-signed JWT.
package org.braledex.json.jose.builders;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JWS header of an encrypted-then-signed JWT.
 */
public class EncryptedThenSignedJwtHeaderBuilder {

    final Map<String, Object> parameters = new LinkedHashMap<>();
    private final EncryptedThenSignedJwtBuilder jwtBuilder;

    EncryptedThenSignedJwtHeaderBuilder(EncryptedThenSignedJwtBuilder jwtBuilder) {
        this.jwtBuilder = jwtBuilder;
    }

    /**
     * @param keyId the kid header
     * @return this
     */
    public EncryptedThenSignedJwtHeaderBuilder kid(String keyId) {
        parameters.put("kid", keyId);
        return this;
    }

    /**
     * @return the JWT builder
     */
    public EncryptedThenSignedJwtBuilder done() {
        return jwtBuilder;
    }
}
