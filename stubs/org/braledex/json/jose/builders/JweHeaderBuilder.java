// Stand-in for the outside JOSE library's JWE header builder, building nimbus-jose-jwt's header.
package org.braledex.json.jose.builders;

import com.nimbusds.jose.JWEHeader;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;

/**
 * Builds the header of a JWE.
 *
 * @param <T> the builder that {@link #done()} returns to
 */
public class JweHeaderBuilder<T> {

    private final T jwtBuilder;
    private JweAlgorithm algorithm;
    private EncryptionMethod method;
    private String keyId;
    private String contentType;

    JweHeaderBuilder(T jwtBuilder) {
        this.jwtBuilder = jwtBuilder;
    }

    /**
     * @param algorithm the alg header
     * @return this
     */
    public JweHeaderBuilder<T> alg(JweAlgorithm algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    /**
     * @param method the enc header
     * @return this
     */
    public JweHeaderBuilder<T> enc(EncryptionMethod method) {
        this.method = method;
        return this;
    }

    /**
     * @param keyId the kid header
     * @return this
     */
    public JweHeaderBuilder<T> kid(String keyId) {
        this.keyId = keyId;
        return this;
    }

    /**
     * @param contentType the cty header
     * @return this
     */
    public JweHeaderBuilder<T> cty(String contentType) {
        this.contentType = contentType;
        return this;
    }

    /**
     * @return the JWT builder
     */
    public T done() {
        return jwtBuilder;
    }

    JweAlgorithm getAlgorithm() {
        return algorithm;
    }

    JWEHeader build() {
        return new JWEHeader.Builder(algorithm.getJoseAlgorithm(), method.getJoseMethod())
                .keyID(keyId).contentType(contentType).build();
    }
}
