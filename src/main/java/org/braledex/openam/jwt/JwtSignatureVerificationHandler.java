package org.braledex.openam.jwt;

import java.security.Signature;
import java.security.SignatureException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.NOPSigningHandler;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.utils.Utils;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.openam.utils.Z85;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.VerificationKey;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies the Signature of a given {@link SignedJwt}.
 */
public class JwtSignatureVerificationHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtSignatureVerificationHandler.class);
    /**
     * Claims path braledex/sig holds the Z85-encoded HMAC that JwtSigningHandler adds to
     * HMAC-signed tokens.
     */
    private static final JsonPointer SIGNATURE_POINTER = new JsonPointer(
            new String[] {JwtConstants.BRALEDEX_CLAIMS, JwtConstants.AM_SIGNATURE});

    private final SigningManager signingManager = new SigningManager();
    private final JwtSigningOptions jwtSigningOptions;

    /**
     * Create a new JwtSignatureVerificationHandler.
     *
     * @param jwtSigningOptions The JwtSigningoptions
     */
    public JwtSignatureVerificationHandler(JwtSigningOptions jwtSigningOptions) {
        this.jwtSigningOptions = jwtSigningOptions;
    }

    /**
     * Verify the signature of an Signed JWT using the given purpose.
     * The actual signing algorithm is determined by the {@link JwtSigningOptions} used to
     * construct this object.
     *
     * @param signedJwt to be verified
     * @param purpose the purpose to be used to find the VerificationKey, or KeyId if present
     * @return true if verification successful, false otherwise
     */
    public boolean verifyJwsSignature(SignedJwt signedJwt, Purpose<VerificationKey> purpose) {
        return verifyJwsSignature(signedJwt,
                kid -> jwtSigningOptions.getCredentials().getNamedSecret(purpose, kid),
                () -> jwtSigningOptions.getCredentials().getValidSecrets(purpose));
    }

    /**
     * Verify the signature of an Signed JWT using the given purpose.
     * The actual signing algorithm is determined by the {@link JwtSigningOptions} used to
     * construct this object.
     *
     * @param signedJwt to be verified
     * @param defaultingPurpose the purpose to be used to find the VerificationKey, or KeyId if present
     * @param instanceId the openam instance id for the purpose
     * @return true if verification successful, false otherwise
     */
    public boolean verifyJwsSignature(SignedJwt signedJwt,
                                      DefaultingPurpose<VerificationKey> defaultingPurpose,
                                      String instanceId) {

        return verifyJwsSignature(signedJwt,
                kid -> jwtSigningOptions.getCredentials().getNamedSecret(defaultingPurpose, instanceId, kid),
                () -> jwtSigningOptions.getCredentials().getValidSecrets(defaultingPurpose, instanceId));
    }

    /**
     * Verify the signature of an Signed JWT using the given secret lookups.
     * The actual signing algorithm is determined by the {@link JwtSigningOptions} used to
     * construct this object.
     *
     * @param signedJwt to be verified
     * @return true if verification successful, false otherwise
     */
    private boolean verifyJwsSignature(SignedJwt signedJwt,
                                       Function<String, Promise<VerificationKey, NoSuchSecretException>>
                                               namedSecret,
                                       Supplier<Promise<Stream<VerificationKey>, NeverThrowsException>> validSecrets) {
        final JwsAlgorithm jwsAlgorithm = jwtSigningOptions.getAlgorithm();
        // The header alg must equal the configured algorithm before any key is consulted. A token
        // whose header says NONE therefore fails when a keyed algorithm is configured.
        if (jwsAlgorithm != signedJwt.getHeader().getAlgorithm()) {
            LOGGER.warn("The JWS signature algorithm '{}' is not the one expected '{}'.",
                    signedJwt.getHeader().getAlgorithm(), jwsAlgorithm);
            return false;
        }

        // This is reached only when both the configured and the header algorithm are NONE, so no
        // secret lookup happens.
        if (jwsAlgorithm == JwsAlgorithm.NONE) {
            return signedJwt.verify(new NOPSigningHandler());
        } else {
            final String kid = signedJwt.getHeader().getKeyId();
            // Handlers are built lazily, and anyMatch stops at the first key that verifies. An
            // empty candidate stream, from an unknown kid or no valid secrets, gives false.
            return candidateKeys(kid, namedSecret, validSecrets).map(key -> {
                try {
                    return signingManager.newVerificationHandler(key.export(KeyFormatRaw.INSTANCE));
                } catch (NoSuchSecretException e) {
                    // shouldn't be possible
                    throw new IllegalStateException(e);
                }
            }).anyMatch(signedJwt::verify);
        }
    }

    /**
     * Identify the set of keys that a given JWS signature might have been signed with.
     * @param keyId the JWS kid header value, if set
     * @param namedSecret a function of kid to the named secret held by the account that should be used if one is present,
     *                    to distinguish it from other credentials that might also be stored against the purpose
     * @param validSecrets a function that gets the secrets valid for a given purpose, for use if no kid is present
     * @return a stream of verification keys that might validate the referenced JWS
     */
    private Stream<VerificationKey> candidateKeys(String keyId,
            Function<String, Promise<VerificationKey, NoSuchSecretException>> namedSecret,
            Supplier<Promise<Stream<VerificationKey>, NeverThrowsException>> validSecrets) {
        // With a kid, only that named secret is tried. An unknown kid yields no candidates and
        // never falls back to the full set of valid secrets.
        if (keyId != null) {
            try {
                return Stream.of(namedSecret.apply(keyId).getOrThrowUninterruptibly());
            } catch (NoSuchSecretException e) {
                LOGGER.debug("Supplied key id {} did not match any valid keys", keyId);
                return Stream.empty();
            }
        } else {
            // Without a kid, every valid secret for the purpose is a candidate.
            return validSecrets.get().getOrThrowUninterruptibly();
        }
    }

    /**
     * Verify the signature of a SignedJwt which originated within the AS.
     *
     * If the kid header is present, the key is looked up using it, filtered for the given purpose.
     * Otherwise this method attempts to verify against all valid keys for the purpose.
     * For HMAC algorithms the AM authenticity signature claim is checked as well.
     *
     * @param signedJwt the JWT to be verified
     * @param purpose the purpose to be passed to the SecretsProviderFacade to look up the verification keys
     * @return true if verification successful, false otherwise
     */
    public boolean verifySelfIssuedJwsSignature(SignedJwt signedJwt, Purpose<VerificationKey> purpose) {

        // The algorithm is taken from the token header here, not compared with the configured one.
        // It only decides whether the HMAC authenticity check below runs.
        final JwsAlgorithm jwsAlgorithm = signedJwt.getHeader().getAlgorithm();
        final String kid = signedJwt.getHeader().getKeyId();

        boolean valid;

        try {
            // An unknown kid throws NoSuchSecretException, which the outer catch turns into false.
            if (kid != null) {
                // we know the actual key used to sign this, so use this to validate
                VerificationKey verificationKey = jwtSigningOptions.getCredentials().getNamedSecret(purpose, kid)
                        .getOrThrowUninterruptibly();

                SigningHandler handler = signingManager.newVerificationHandler(
                        verificationKey.export(KeyFormatRaw.INSTANCE));
                valid = signedJwt.verify(handler);
            } else {
                // no kid, so try every valid key for the purpose
                valid = jwtSigningOptions.getCredentials().getValidSecrets(purpose).getOrThrowUninterruptibly()
                        .map(LambdaExceptionUtils.rethrowFunction(secret -> {
                            return signingManager.newVerificationHandler(secret.export(KeyFormatRaw.INSTANCE));
                        }))
                        .anyMatch(signedJwt::verify);
            }

            // This runs only after the JWS signature has verified. HMAC tokens must also carry a
            // braledex/sig claim that verifies against at least one authenticity key.
            if (valid && jwsAlgorithm.getAlgorithmType() == JwsAlgorithmType.HMAC) {
                valid = jwtSigningOptions.getCredentials()
                        .getValidSecrets(Purpose.purpose("am.services.oauth2.jwt.authenticity.signing",
                                VerificationKey.class))
                        .getOrThrowUninterruptibly()
                        .anyMatch(key -> validateAmSignature(signedJwt, key));
            }
        } catch (NoSuchSecretException e) {
            // A missing secret at any step means the token is rejected rather than an exception
            // propagating.
            valid = false;
        }

        return valid;
    }

    /**
     * Recomputes the authenticity HMAC written by JwtSigningHandler. A missing or null
     * braledex/sig claim gives false.
     */
    private boolean validateAmSignature(SignedJwt signedJwt, VerificationKey key) {
        try {
            JsonValue claims = signedJwt.getClaimsSet().toJsonValue();
            JsonValue signatureClaim = claims.get(SIGNATURE_POINTER);
            if (signatureClaim == null || signatureClaim.isNull()) {
                return false;
            }
            // Decode the claim before removing it from the claims.
            byte[] signature = Z85.DECODER.decodeBytes(signatureClaim.asString());

            // The signer computed the HMAC before sig was inserted, so sig is removed before
            // serialising. If the signer had to add an empty braledex object, that empty object
            // remains here too, so the bytes match the signed form.
            claims.remove(SIGNATURE_POINTER);
            Signature verifier = key.getSignature("HmacSHA256");
            verifier.update(Utils.writeJsonObject(claims.asMap()).getBytes(Utils.CHARSET));
            return verifier.verify(signature);
        } catch (SignatureException e) {
            LOGGER.warn("Could not validate AM Signature on MAC-encoded id token", e);
            return false;
        }
    }

    /**
     * Verify an HMAC signature against a number of valid verification keys.
     *
     * @param verificationKeys the keys to check
     * @param message the message whose authenticity is to be verified
     * @param signature the signature over the message
     * @return true if at least one key successfully verifies the signature, false otherwise.
     */
    public static boolean hmacVerify(
            Stream<VerificationKey> verificationKeys,
            byte[] message,
            byte[] signature) {

        // An empty key stream gives false. A SignatureException from one key counts as a
        // non-match, and the next key is tried.
        return verificationKeys.anyMatch(key -> {
            try {
                Signature verifier = key.getSignature("HmacSHA256");
                verifier.update(message);
                return verifier.verify(signature);
            } catch (SignatureException se) {
                return false;
            }
        });
    }
}
