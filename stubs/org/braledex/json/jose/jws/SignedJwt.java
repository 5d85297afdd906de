// Stand-in for the outside JOSE library's signed JWT (JWS); Base64url and JSON come from nimbus-jose-jwt.
package org.braledex.json.jose.jws;

import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/**
 * A JWS: header, claims, the signing input they were serialised to, and the signature over it.
 */
public class SignedJwt implements Jwt {

    private final JwsHeader header;
    private final JwtClaimsSet claimsSet;
    private final byte[] signingInput;
    private final byte[] signature;

    /**
     * @param header the header
     * @param claimsSet the claims
     * @param signingInput the Base64url header and payload, joined by a dot, as ASCII bytes
     * @param signature the signature over the signing input
     */
    public SignedJwt(JwsHeader header, JwtClaimsSet claimsSet, byte[] signingInput, byte[] signature) {
        this.header = header;
        this.claimsSet = claimsSet;
        this.signingInput = signingInput;
        this.signature = signature;
    }

    /**
     * @param compact a compact JWS whose payload is a JSON claims set
     * @return the JWS
     * @throws InvalidJwtException if it is not one
     */
    public static SignedJwt parse(String compact) {
        String[] parts = compact.split("\\.", -1);
        try {
            if (parts.length != 3) {
                throw new ParseException("A compact JWS has three parts", 0);
            }
            return new SignedJwt(new JwsHeader(JSONObjectUtils.parse(new Base64URL(parts[0]).decodeToString())),
                    new JwtClaimsSet(JSONObjectUtils.parse(new Base64URL(parts[1]).decodeToString())),
                    (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII), new Base64URL(parts[2]).decode());
        } catch (ParseException e) {
            throw new InvalidJwtException("Not a compact JWS of claims", e);
        }
    }

    /**
     * @return the header
     */
    public JwsHeader getHeader() {
        return header;
    }

    /**
     * @return the claims
     */
    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    /**
     * @param signingHandler the handler of the key to verify with
     * @return whether the signature is valid over the signing input, for the header's alg
     */
    public boolean verify(SigningHandler signingHandler) {
        return signingHandler.verify(header.getAlgorithm(), signingInput, signature);
    }

    @Override
    public String build() {
        return new String(signingInput, StandardCharsets.US_ASCII) + "." + Base64URL.encode(signature);
    }
}
