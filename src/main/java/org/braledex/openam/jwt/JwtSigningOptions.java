package org.braledex.openam.jwt;

import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.util.Reject;

/**
 * Holds information that describes how a jwt is signed.
 */
public class JwtSigningOptions {

    /**
     * The verifier compares this by identity with the token's alg header. NONE skips key lookup
     * when signing and when verifying.
     */
    private final JwsAlgorithm algorithm;
    private final SecretsProviderFacade credentials;

    /**
     * Creates a new {@link JwtSigningOptions} that is used by {@link JwtSigningHandler}
     * and {@link JwtSignatureVerificationHandler} to sign/verify Jwt messages.
     *
     * @param credentials The CoreWrapper secret repositories
     * @param algorithm The algorithm to use for signing
     */
    public JwtSigningOptions(SecretsProviderFacade credentials, JwsAlgorithm algorithm) {
        // Only credentials are rejected when null; the algorithm is not checked here.
        Reject.ifNull(credentials);
        this.credentials = credentials;
        this.algorithm = algorithm;
    }

    public JwsAlgorithm getAlgorithm() {
        return algorithm;
    }

    public SecretsProviderFacade getCredentials() {
        return credentials;
    }
}
