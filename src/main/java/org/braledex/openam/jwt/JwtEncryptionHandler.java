package org.braledex.openam.jwt;

import com.google.common.annotations.VisibleForTesting;

import java.security.Key;

import org.braledex.json.jose.builders.EncryptedJwtBuilder;
import org.braledex.json.jose.builders.JweHeaderBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.util.Function;

/**
 * A handler for encrypting a JWT.
 */
public class JwtEncryptionHandler {
    /**
     * Both fields are fixed at construction. Each encryption reads the active secret afresh from
     * the credentials.
     */
    private final JwtEncryptionOptions jwtEncryptionOptions;
    private final JwtBuilderFactory jwtBuilderFactory;

    /**
     * Constructor.
     * @param jwtEncryptionOptions the JWT encryption options.
     */
    public JwtEncryptionHandler(JwtEncryptionOptions jwtEncryptionOptions) {
        this(jwtEncryptionOptions, new JwtBuilderFactory());
    }

    /**
     * Package-private so the builder factory can be substituted.
     */
    @VisibleForTesting
    JwtEncryptionHandler(JwtEncryptionOptions jwtEncryptionOptions, JwtBuilderFactory jwtBuilderFactory) {
        this.jwtEncryptionOptions = jwtEncryptionOptions;
        this.jwtBuilderFactory = jwtBuilderFactory;
    }

    /**
     * Encrypt the JWT.
     *
     * @param claimsSet The claims set.
     * @param purpose The purpose - MUST support export as RAW keys.
     * @return Encrypted JWT.
     * @throws NoSuchSecretException if there is no active secret for the given purpose.
     */
    public Jwt encryptJwt(JwtClaimsSet claimsSet, Purpose<? extends CryptoKey> purpose) throws NoSuchSecretException {

        // Always uses the purpose's active secret. Headers are completed, including cty JWT,
        // before the claims are added.
        return addJwtContentType(prepareEncryption(
                jwtBuilderFactory::jwe,
                jwtEncryptionOptions.getCredentials().getActiveSecret(purpose).getOrThrowUninterruptibly()))
                .claims(claimsSet)
                .asJwt();
    }

    /**
     * Encrypts the provided EtS JWT.
     *
     * @param signedJwtBuilderImpl The JWT to be encrypted
     * @param purpose the purpose
     * @return the EtS JWT.
     * @throws NoSuchSecretException if there are no secrets for the given purpose
     */
    public Jwt encryptJwt(SignedJwtBuilderImpl signedJwtBuilderImpl, Purpose<? extends CryptoKey> purpose)
            throws NoSuchSecretException {

        // Wraps an already signed builder, so the encrypted payload is the signed JWT, marked with
        // cty JWT.
        return addJwtContentType(prepareEncryption(
                signedJwtBuilderImpl::encrypt,
                jwtEncryptionOptions.getCredentials().getActiveSecret(purpose).getOrThrowUninterruptibly()))
                .asJwt();
    }

    /**
     * Sets cty to JWT and closes the header builder. Used by both encryptJwt paths, but not by
     * buildEncryptedThenSignedJwt.
     */
    private EncryptedJwtBuilder addJwtContentType(JweHeaderBuilder<? extends EncryptedJwtBuilder> headers) {
        return headers
                .cty("JWT")
                .done();
    }

    /**
     * Create an encrypted JWT builder.
     *
     * @param jwtBuilderFactory the jwt builder factory
     * @param defaultingPurpose the purpose
     * @param instanceId the instance id
     * @return the encrypted JWT builder
     * @throws NoSuchSecretException if there is no secret for the given purpose.
     */
    public EncryptedJwtBuilder buildEncryptedThenSignedJwt(JwtBuilderFactory jwtBuilderFactory,
                                                           DefaultingPurpose<? extends CryptoKey> defaultingPurpose,
                                                           String instanceId)
            throws NoSuchSecretException {

        // Uses the caller's builder factory, not the field. No cty header is set on this path.
        CryptoKey encryptionKey = jwtEncryptionOptions.getCredentials()
                .getActiveSecret(defaultingPurpose, instanceId)
                .getOrThrowUninterruptibly();

        return prepareEncryption(jwtBuilderFactory::jwe, encryptionKey).done();
    }

    /**
     * alg and enc come from the options, the same values JwtDecryptionHandler requires. The kid is
     * the key's stable id, so decryption can fetch that one named secret instead of trying all.
     * The key must export as RAW, or NoSuchSecretException propagates.
     */
    private JweHeaderBuilder<? extends EncryptedJwtBuilder> prepareEncryption(
            Function<Key, EncryptedJwtBuilder, NoSuchSecretException> encryptedJwtBuilderFactory,
            CryptoKey encryptionKey) throws NoSuchSecretException {
        JweAlgorithm jweAlgorithm = jwtEncryptionOptions.getEncryptionAlgorithm();
        EncryptionMethod encryptionMethod = jwtEncryptionOptions.getEncryptionMethod();

        return encryptedJwtBuilderFactory.apply(encryptionKey.export(KeyFormatRaw.INSTANCE))
                .headers()
                .alg(jweAlgorithm)
                .enc(encryptionMethod)
                .kid(encryptionKey.getStableId());
    }

}
