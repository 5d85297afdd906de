// Stand-in for the outside secrets library's verification key.
package org.braledex.secrets.keys;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;

/**
 * A key that verifies: an HMAC secret key or an RSA public key.
 */
public class VerificationKey extends CryptoKey {

    /**
     * @param stableId the id that names this key
     * @param key the key
     */
    public VerificationKey(String stableId, Key key) {
        super(stableId, key);
    }

    @Override
    protected void ready(Signature signature) throws InvalidKeyException {
        signature.initVerify((PublicKey) null);
    }
}
