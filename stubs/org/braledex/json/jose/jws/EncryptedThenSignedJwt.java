// Stand-in for the outside JOSE library's encrypted-then-signed JWT.
package org.braledex.json.jose.jws;

import java.security.Key;

import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/**
 * A JWS whose payload is a JWE; its claims can be read once it is decrypted.
 */
public class EncryptedThenSignedJwt extends SignedJwt {

    private final EncryptedJwt payload;

    /**
     * @param header the JWS header
     * @param payload the JWE it signs
     * @param signingInput the Base64url header and payload, joined by a dot, as ASCII bytes
     * @param signature the signature over the signing input
     */
    public EncryptedThenSignedJwt(JwsHeader header, EncryptedJwt payload, byte[] signingInput, byte[] signature) {
        super(header, null, signingInput, signature);
        this.payload = payload;
    }

    /**
     * @return the header of the JWE payload
     */
    public JweHeader getJweHeader() {
        return payload.getHeader();
    }

    /**
     * Decrypts the JWE payload in place.
     *
     * @param key the decryption key
     */
    public void decrypt(Key key) {
        payload.decrypt(key);
    }

    /**
     * @return the claims of the decrypted payload, or null before it is decrypted
     */
    @Override
    public JwtClaimsSet getClaimsSet() {
        return payload.getClaimsSet();
    }
}
