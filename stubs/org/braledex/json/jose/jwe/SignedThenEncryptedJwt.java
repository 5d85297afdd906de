// Stand-in for the outside JOSE library's signed-then-encrypted JWT.
package org.braledex.json.jose.jwe;

import java.security.Key;

import org.braledex.json.jose.jws.SignedJwt;

/**
 * A JWE whose payload is a compact JWS.
 */
public class SignedThenEncryptedJwt extends EncryptedJwt {

    private SignedJwt signedJwt;

    /**
     * @param jwe the JWE, read again as one that carries a JWS
     */
    public SignedThenEncryptedJwt(EncryptedJwt jwe) {
        super(jwe.build());
    }

    /**
     * Decrypts the payload and reads it as the nested JWS.
     *
     * @param key the decryption key
     */
    @Override
    public void decrypt(Key key) {
        signedJwt = SignedJwt.parse(decryptPayload(key));
    }

    /**
     * @return the nested JWS, or null before the JWE is decrypted
     */
    public SignedJwt getSignedJwt() {
        return signedJwt;
    }

}
