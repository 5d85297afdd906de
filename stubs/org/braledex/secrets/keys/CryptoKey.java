// Stand-in for the outside secrets library's key, which no registry serves.
package org.braledex.secrets.keys;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Mac;

import org.braledex.secrets.NoSuchSecretException;

/**
 * A key with a stable id.
 */
public class CryptoKey {

    private final String stableId;
    private final Key key;

    /**
     * @param stableId the id that names this key
     * @param key the key
     */
    public CryptoKey(String stableId, Key key) {
        this.stableId = stableId;
        this.key = key;
    }

    /**
     * @return the id that names this key
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * @param format the raw format
     * @return the key
     * @throws NoSuchSecretException if the key cannot be exported
     */
    public Key export(KeyFormatRaw format) throws NoSuchSecretException {
        return key;
    }

    /**
     * @param algorithm a MAC algorithm, such as HmacSHA256
     * @return a signature computing that MAC with this key, ready for what this kind of key does
     * @throws SignatureException if the algorithm or the key cannot be used
     */
    public Signature getSignature(String algorithm) throws SignatureException {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(key);
            Signature signature = new MacSignature(mac);
            ready(signature);
            return signature;
        } catch (GeneralSecurityException e) {
            throw new SignatureException(e);
        }
    }

    /**
     * Readies a signature for signing or verifying; a plain key does neither.
     *
     * @param signature the signature
     * @throws InvalidKeyException if this key can do neither
     */
    protected void ready(Signature signature) throws InvalidKeyException {
        throw new InvalidKeyException("Key " + stableId + " neither signs nor verifies");
    }

    /**
     * A signature backed by a MAC: signing computes the MAC, verifying compares it.
     */
    private static final class MacSignature extends Signature {

        private final Mac mac;

        MacSignature(Mac mac) {
            super(mac.getAlgorithm());
            this.mac = mac;
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) {
            mac.reset();
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) {
            mac.reset();
        }

        @Override
        protected void engineUpdate(byte b) {
            mac.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) {
            mac.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() {
            return mac.doFinal();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) {
            return MessageDigest.isEqual(mac.doFinal(), sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new UnsupportedOperationException();
        }
    }
}
