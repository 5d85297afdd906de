// Stand-in for the outside JOSE library's JWE builder; encryption is done by nimbus-jose-jwt.
package org.braledex.json.jose.builders;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.DirectEncrypter;

import java.security.Key;

import javax.crypto.SecretKey;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;

/**
 * Builds a JWE of a claims set, or of a JWS where it is signed first.
 */
public class EncryptedJwtBuilder {

    private final Key key;
    private final SignedJwtBuilderImpl signedJwtBuilder;
    private final JweHeaderBuilder<EncryptedJwtBuilder> headerBuilder = new JweHeaderBuilder<>(this);
    private JwtClaimsSet claimsSet;

    EncryptedJwtBuilder(Key key, SignedJwtBuilderImpl signedJwtBuilder) {
        this.key = key;
        this.signedJwtBuilder = signedJwtBuilder;
    }

    /**
     * @return the builder of the header
     */
    public JweHeaderBuilder<EncryptedJwtBuilder> headers() {
        return headerBuilder;
    }

    /**
     * @param claims the claims to encrypt
     * @return this
     */
    public EncryptedJwtBuilder claims(JwtClaimsSet claims) {
        this.claimsSet = claims;
        return this;
    }

    /**
     * @param signingHandler the handler that signs the JWS
     * @param algorithm the JWS algorithm
     * @return a builder of a JWS whose payload is this JWE
     */
    public EncryptedThenSignedJwtBuilder signedWith(SigningHandler signingHandler, JwsAlgorithm algorithm) {
        return new EncryptedThenSignedJwtBuilder(this, signingHandler, algorithm);
    }

    /**
     * @return the JWE, encrypted with the key for its alg and enc headers
     */
    public EncryptedJwt asJwt() {
        String payload = signedJwtBuilder != null
                ? signedJwtBuilder.build() : Utils.writeJsonObject(claimsSet.toJsonValue().asMap());
        JWEObject jwe = new JWEObject(headerBuilder.build(), new Payload(payload));
        try {
            jwe.encrypt(headerBuilder.getAlgorithm() == JweAlgorithm.DIRECT
                    ? new DirectEncrypter((SecretKey) key) : new AESEncrypter((SecretKey) key));
        } catch (JOSEException e) {
            throw new IllegalStateException("Cannot encrypt the JWE", e);
        }
        return new EncryptedJwt(jwe.serialize());
    }

    /**
     * @return the compact JWE
     */
    public String build() {
        return asJwt().build();
    }
}
