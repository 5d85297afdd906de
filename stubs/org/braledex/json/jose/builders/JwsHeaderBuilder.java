// Stand-in for the outside JOSE library's JWS header builder.
package org.braledex.json.jose.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.jose.jws.JwsAlgorithm;

/**
 * Builds the header of a JWS.
 */
public class JwsHeaderBuilder {

    final Map<String, Object> parameters = new LinkedHashMap<>();
    private final SignedJwtBuilderImpl jwtBuilder;

    JwsHeaderBuilder(SignedJwtBuilderImpl jwtBuilder) {
        this.jwtBuilder = jwtBuilder;
    }

    /**
     * @param algorithm the alg header
     * @return this
     */
    public JwsHeaderBuilder alg(JwsAlgorithm algorithm) {
        parameters.put("alg", algorithm);
        return this;
    }

    /**
     * @param keyId the kid header
     * @return this
     */
    public JwsHeaderBuilder kid(String keyId) {
        parameters.put("kid", keyId);
        return this;
    }

    /**
     * @return the JWS builder
     */
    public SignedJwtBuilderImpl done() {
        return jwtBuilder;
    }
}
