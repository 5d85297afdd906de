package org.braledex.openam.jwt;

import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.util.Reject;

/**
 * Simple struct class for holding information required for encrypting a JWT.
 */
public class JwtEncryptionOptions {
    /**
     * Only credentials are required. Algorithm and method may be null and are not checked here.
     * The decryption handler compares incoming headers against them.
     */
    private final SecretsProviderFacade credentials;
    private final JweAlgorithm encryptionAlgorithm;
    private final EncryptionMethod encryptionMethod;

    /**
     * Constructor.
     * @param credentials the SecretsProviderFacade
     * @param encryptionAlgorithm the JWE algorithm to use
     * @param encryptionMethod the JWE method to use
     */
    public JwtEncryptionOptions(SecretsProviderFacade credentials,
                                JweAlgorithm encryptionAlgorithm,
                                EncryptionMethod encryptionMethod) {
        // Construction fails when credentials is null.
        Reject.ifNull(credentials);
        this.credentials = credentials;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.encryptionMethod = encryptionMethod;
    }

    public SecretsProviderFacade getCredentials() {
        return credentials;
    }

    public JweAlgorithm getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public EncryptionMethod getEncryptionMethod() {
        return encryptionMethod;
    }
}
