// Stand-in for the outside JOSE library's encrypted JWT (JWE); decryption is done by nimbus-jose-jwt.
package org.braledex.json.jose.jwe;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.factories.DefaultJWEDecrypterFactory;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.security.Key;
import java.text.ParseException;

import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;

/**
 * A JWE in compact form whose payload is a JSON claims set; its claims can be read once it is decrypted.
 */
public class EncryptedJwt implements Jwt {

    private final String compact;
    private final JweHeader header;
    private JwtClaimsSet claimsSet;

    /**
     * @param compact the compact JWE
     * @throws InvalidJwtException if it is not one
     */
    public EncryptedJwt(String compact) {
        this.compact = compact;
        this.header = new JweHeader(parse().getHeader());
    }

    /**
     * @return the header
     */
    public JweHeader getHeader() {
        return header;
    }

    /**
     * Decrypts the payload and reads it as the claims.
     *
     * @param key the decryption key
     * @throws JweDecryptionException if the key does not decrypt it
     * @throws InvalidJwtException if the payload is not a JSON claims set
     */
    public void decrypt(Key key) {
        try {
            claimsSet = new JwtClaimsSet(JSONObjectUtils.parse(decryptPayload(key)));
        } catch (ParseException e) {
            throw new InvalidJwtException("The JWE payload is not a JSON claims set", e);
        }
    }

    /**
     * @param key the decryption key
     * @return the decrypted payload
     * @throws JweDecryptionException if the key does not decrypt it
     */
    protected String decryptPayload(Key key) {
        JWEObject jwe = parse();
        try {
            jwe.decrypt(new DefaultJWEDecrypterFactory().createJWEDecrypter(jwe.getHeader(), key));
        } catch (JOSEException e) {
            throw new JweDecryptionException(e);
        }
        return jwe.getPayload().toString();
    }

    /**
     * @return the claims, or null before the JWE is decrypted
     */
    public JwtClaimsSet getClaimsSet() {
        return claimsSet;
    }

    @Override
    public String build() {
        return compact;
    }

    private JWEObject parse() {
        try {
            return JWEObject.parse(compact);
        } catch (ParseException e) {
            throw new InvalidJwtException("Not a compact JWE", e);
        }
    }
}
