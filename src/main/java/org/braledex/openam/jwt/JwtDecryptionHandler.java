/*
 * Decrypts JWEs using keys from the configured secrets facade, after checking that the header's
 * alg and enc match the configured options. One entry point takes an EncryptedJwt and returns a
 * SignedJwt: either the inner signed JWT of a nested token, or the plain claims wrapped under an
 * alg none header. The other entry point decrypts an EncryptedThenSignedJwt in place and returns
 * nothing. Both collect candidate keys the same way and try each one in turn until one succeeds.
 * Per-key failures are logged and skipped, and DecryptionFailedException is thrown only when no
 * key works.
 */
package org.braledex.openam.jwt;

import com.google.common.collect.ImmutableMap;

import java.security.Key;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jwe.SignedThenEncryptedJwt;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.openam.jwt.exceptions.DecryptionFailedException;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to decrypt JWEs and unwrap JWE which wrap Signed JWTs.
 *
 */
public class JwtDecryptionHandler {
    private static Logger logger = LoggerFactory.getLogger(JwtDecryptionHandler.class);

    /**
     * Lets claims from a plain JWE be returned as a SignedJwt with empty byte arrays, so nested
     * and plain tokens share one return type.
     */
    private static final JwsHeader UNSIGNED_JWS_HEADER =
            new JwsHeader(ImmutableMap.<String, Object>of("alg", JwsAlgorithm.NONE));

    /**
     * Supplies both the secrets facade and the expected alg and enc values, and is shared by every
     * call.
     */
    private JwtEncryptionOptions jwtEncryptionOptions;

    /**
     * Constructor.
     * @param jwtEncryptionOptions the encryption options
     */
    public JwtDecryptionHandler(JwtEncryptionOptions jwtEncryptionOptions) {
        this.jwtEncryptionOptions = jwtEncryptionOptions;

    }

    /**
     * Decrypt a JWE.
     *
     * @param jwe the JWE.
     * @param purpose MUST support export as a RAW Key.
     * @return the signed/unsigned JWT.
     * @throws DecryptionFailedException If decryption fails, possibly because we don't have the Key.
     */
    public <S extends CryptoKey> SignedJwt decryptJwe(EncryptedJwt jwe, Purpose<S> purpose)
            throws DecryptionFailedException {

        final JweHeader header = jwe.getHeader();

        // Runs before any key lookup, so a header with the wrong alg or enc fails without a single
        // decryption attempt.
        validateJweHeaders(header);

        // Keys are tried lazily and the stream stops at the first key that gives a result. An
        // empty key stream, from an unknown kid or no valid secrets, ends in
        // DecryptionFailedException.
        return candidateKeys(header.getKeyId(),
                keyId -> jwtEncryptionOptions.getCredentials().getNamedSecret(purpose, keyId),
                () -> jwtEncryptionOptions.getCredentials().getValidSecrets(purpose))
                    .map(key -> tryDecrypt(key, jwe))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .findAny()
                    .orElseThrow(() -> new DecryptionFailedException("JWT decryption failed"));
    }

    /**
     * Decrypts a given Encrypted then Signed (EtS) JWT in place.
     *
     * @param jwe the jwe to be decrypted
     * @param defaultingPurpose the purpose
     * @param instanceId the instance id
     * @throws DecryptionFailedException if decryption fails
     */
    public <S extends CryptoKey> void decryptJwe(EncryptedThenSignedJwt jwe, DefaultingPurpose<S> defaultingPurpose,
                                                 String instanceId) throws DecryptionFailedException {

        final JweHeader header = jwe.getJweHeader();
        validateJweHeaders(header);

        // The findFirst result is discarded; success shows only as the jwe having been decrypted
        // in place, and Boolean.TRUE::equals drops failed attempts.
        candidateKeys(header.getKeyId(),
                keyId -> jwtEncryptionOptions.getCredentials().getNamedSecret(defaultingPurpose, instanceId, keyId),
                () -> jwtEncryptionOptions.getCredentials().getValidSecrets(defaultingPurpose, instanceId))
                    .map(key -> tryDecrypt(key, jwe))
                    .filter(Boolean.TRUE::equals)
                    .findFirst()
                    .orElseThrow(() -> new DecryptionFailedException("JWT decryption failed"));
    }

    /**
     * Returns true on success. A wrong key is logged at trace, and a key that cannot be exported
     * as RAW is logged at warn; both return false so the next key is tried.
     */
    private boolean tryDecrypt(final CryptoKey key, EncryptedThenSignedJwt encryptedThenSignedJwt) {
        try {
            encryptedThenSignedJwt.decrypt(key.export(KeyFormatRaw.INSTANCE));
            return true;
        } catch (JweDecryptionException jde) {
            logger.trace("JWT decryption failed", jde);
        } catch (NoSuchSecretException nse) {
            logger.warn("Unable to export decryption key: {}", key, nse);
        }
        return false;
    }

    private Optional<SignedJwt> tryDecrypt(CryptoKey key, EncryptedJwt jwe) {
        try {
            // If plain decryption throws InvalidJwtException, the JWE is rewrapped as
            // SignedThenEncryptedJwt and decrypted again with the same key. An InvalidJwtException
            // from that second attempt reaches the outer handler.
            try {
                jwe.decrypt(key.export(KeyFormatRaw.INSTANCE));
            } catch (InvalidJwtException e) {
                // Here we try to create a proper Signed Then Encrypted Jwt.
                jwe = new SignedThenEncryptedJwt(jwe);
                jwe.decrypt(key.export(KeyFormatRaw.INSTANCE));
            }

            // Only the rewrapped form carries an inner signed JWT. Otherwise the decrypted claims
            // are wrapped with the alg none header.
            if (jwe instanceof SignedThenEncryptedJwt) {
                return Optional.of(((SignedThenEncryptedJwt) jwe).getSignedJwt());
            } else {
                return  Optional.of(new SignedJwt(UNSIGNED_JWS_HEADER, jwe.getClaimsSet(), new byte[0], new byte[0]));
            }

        } catch (JweDecryptionException e) {
            logger.debug("JWE Decryption failed", e);
        } catch (ClassCastException cce) {
            // A ClassCastException counts as an ordinary failure for this key, so the next
            // candidate is still tried.
            logger.warn("The JWE did not specify the cty header, see RFC 7519 section 5.2", cce);
        } catch (InvalidJwtException e) {
            logger.debug("Invalid JWE provided", e);
        } catch (NoSuchSecretException e) {
            logger.warn("Unable to export decryption key: {}", key, e);
        }
        // An empty result means this key failed, and the caller's stream moves on to the next
        // candidate.
        return Optional.empty();
    }

    /**
     * With a kid, at most one key is returned, and an unknown kid gives an empty stream rather
     * than a fallback to all valid secrets. Without a kid, every valid secret for the purpose is a
     * candidate. Both branches block until the promise resolves.
     */
    private <S extends CryptoKey> Stream<S> candidateKeys(
            final String keyId,
            Function<String, Promise<S, NoSuchSecretException>> namedSecret,
            Supplier<Promise<Stream<S>, NeverThrowsException>> validSecrets) {

        if (keyId != null) {
            try {
                return Stream.of(namedSecret.apply(keyId).getOrThrowUninterruptibly());
            } catch (NoSuchSecretException e) {
                logger.debug("The supplied key id '{}' did not match any valid keys", keyId);
                return Stream.empty();
            }
        } else {
            // The NeverThrowsException type means this branch needs no catch.
            return validSecrets.get().getOrThrowUninterruptibly();
        }
    }

    /**
     * Checks the JWE header against the configured encryption algorithm and method.
     *
     * @param header the header
     * @throws DecryptionFailedException if either the encryption algorithm or method are not the required ones.
     */
    private void validateJweHeaders(JweHeader header) throws DecryptionFailedException {
        JweAlgorithm expectedJweAlgorithm = jwtEncryptionOptions.getEncryptionAlgorithm();
        EncryptionMethod expectedJweMethod = jwtEncryptionOptions.getEncryptionMethod();

        // The algorithm is checked before the method, so a header wrong in both reports only the
        // algorithm.
        if (expectedJweAlgorithm != header.getAlgorithm()) {
            logger.warn("Encryption algorithm '{}' is not the one excepted '{}'.",
                    header.getAlgorithm(), expectedJweAlgorithm);
            throw new DecryptionFailedException("Encryption algorithm is invalid.");
        }

        if (expectedJweMethod != header.getEncryptionMethod()) {
            logger.warn("Encryption method '{}' is not the one excepted '{}'.",
                    header.getEncryptionMethod(), expectedJweMethod);
            throw new DecryptionFailedException("Encryption method is invalid.");
        }
    }
}
