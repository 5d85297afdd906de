// Stand-in for the outside JOSE library's JWS builder; Base64url comes from nimbus-jose-jwt.
package org.braledex.json.jose.builders;

import com.nimbusds.jose.util.Base64URL;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;

/**
 * Builds a JWS of a claims set.
 */
public class SignedJwtBuilderImpl {

    private final SigningHandler signingHandler;
    private final JwsHeaderBuilder headerBuilder = new JwsHeaderBuilder(this);
    private JwtClaimsSet claimsSet;

    SignedJwtBuilderImpl(SigningHandler signingHandler) {
        this.signingHandler = signingHandler;
    }

    /**
     * @return the builder of the header
     */
    public JwsHeaderBuilder headers() {
        return headerBuilder;
    }

    /**
     * @param claims the claims to sign
     * @return this
     */
    public SignedJwtBuilderImpl claims(JwtClaimsSet claims) {
        this.claimsSet = claims;
        return this;
    }

    /**
     * @param key the encryption key
     * @return a builder of a JWE whose payload is this JWS
     */
    public EncryptedJwtBuilder encrypt(Key key) {
        return new EncryptedJwtBuilder(key, this);
    }

    /**
     * @return the JWS, signed over its header and claims as they are now
     */
    public SignedJwt asJwt() {
        JwsHeader header = new JwsHeader(headerBuilder.parameters);
        byte[] signingInput = signingInput(header, Utils.writeJsonObject(claimsSet.toJsonValue().asMap()));
        return new SignedJwt(header, claimsSet, signingInput, signingHandler.sign(header.getAlgorithm(), signingInput));
    }

    /**
     * @return the compact JWS
     */
    public String build() {
        return asJwt().build();
    }

    static byte[] signingInput(JwsHeader header, String payload) {
        return (Base64URL.encode(Utils.writeJsonObject(header.getParameters())) + "." + Base64URL.encode(payload))
                .getBytes(StandardCharsets.US_ASCII);
    }
}
