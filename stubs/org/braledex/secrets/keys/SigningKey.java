// Stand-in for the outside secrets library's signing key.
package org.braledex.secrets.keys;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Signature;

/**
 * A key that signs: an HMAC secret key or an RSA private key.
 */
public class SigningKey extends CryptoKey {

    /**
     * @param stableId the id that names this key
     * @param key the key
     */
    public SigningKey(String stableId, Key key) {
        super(stableId, key);
    }

    @Override
    protected void ready(Signature signature) throws InvalidKeyException {
        signature.initSign(null);
    }
}
