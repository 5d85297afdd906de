// Stand-in for the outside JOSE library's signing manager; signatures are computed by nimbus-jose-jwt.
package org.braledex.json.jose.jws;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.Base64URL;

import java.security.Key;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.SecretKey;

import org.braledex.json.jose.jws.handlers.SigningHandler;

/**
 * Makes the signing handler of a key: an HMAC secret key, an RSA private key or an RSA public key.
 */
public class SigningManager {

    /**
     * @param key an HMAC secret key or an RSA private key
     * @return a handler that signs with it
     */
    public SigningHandler newSigningHandler(Key key) {
        return new KeySigningHandler(key);
    }

    /**
     * @param key an HMAC secret key or an RSA public key
     * @return a handler that verifies with it
     */
    public SigningHandler newVerificationHandler(Key key) {
        return new KeySigningHandler(key);
    }

    /**
     * Signs or verifies with one key; never accepts alg none.
     */
    private static final class KeySigningHandler implements SigningHandler {

        private final Key key;

        KeySigningHandler(Key key) {
            this.key = key;
        }

        @Override
        public byte[] sign(JwsAlgorithm algorithm, byte[] data) {
            try {
                JWSSigner signer = key instanceof PrivateKey
                        ? new RSASSASigner((PrivateKey) key) : new MACSigner((SecretKey) key);
                return signer.sign(header(algorithm), data).decode();
            } catch (JOSEException e) {
                throw new IllegalStateException("Cannot sign with " + algorithm, e);
            }
        }

        @Override
        public boolean verify(JwsAlgorithm algorithm, byte[] data, byte[] signature) {
            if (algorithm == null || algorithm == JwsAlgorithm.NONE) {
                return false;
            }
            try {
                JWSVerifier verifier = key instanceof RSAPublicKey
                        ? new RSASSAVerifier((RSAPublicKey) key) : new MACVerifier((SecretKey) key);
                return verifier.verify(header(algorithm), data, Base64URL.encode(signature));
            } catch (JOSEException e) {
                return false;
            }
        }

        private static JWSHeader header(JwsAlgorithm algorithm) {
            return new JWSHeader(JWSAlgorithm.parse(algorithm.toString()));
        }
    }
}
