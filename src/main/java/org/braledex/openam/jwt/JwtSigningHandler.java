package org.braledex.openam.jwt;

import com.google.common.annotations.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SignatureException;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.EncryptedJwtBuilder;
import org.braledex.json.jose.builders.EncryptedThenSignedJwtBuilder;
import org.braledex.json.jose.builders.EncryptedThenSignedJwtHeaderBuilder;
import org.braledex.json.jose.builders.JwsHeaderBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithmType;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.json.jose.jws.handlers.NOPSigningHandler;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.openam.utils.Z85;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs Json Web Tokens.
 */
public class JwtSigningHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(JwtSigningHandler.class);

    private final JwtSigningOptions jwtSigningOptions;
    private final JwtBuilderFactory jwtBuilderFactory;
    private final SigningManager signingManager = new SigningManager();

    /* Use this constructor */
    public JwtSigningHandler(JwtSigningOptions jwtSigningOptions) {
        this(jwtSigningOptions, new JwtBuilderFactory());
    }

    /* Use this in tests */
    @VisibleForTesting
    JwtSigningHandler(JwtSigningOptions jwtSigningOptions, JwtBuilderFactory jwtBuilderFactory) {
        this.jwtSigningOptions = jwtSigningOptions;
        this.jwtBuilderFactory = jwtBuilderFactory;
    }

    /**
     * Generate a SignedJwtBuilder from the passed in claims.
     * The passed in purpose will be used to select the signing key from the credentials.
     *
     * @param jwtClaimsSet the claims to be signed in the JWT
     * @param realmPurpose Purpose to extract active secret from credentials
     * @return a SignedJwtBuilderImpl with the alg header, the kid header if applicable, and the claims set
     */
    public SignedJwtBuilderImpl signJwt(JwtClaimsSet jwtClaimsSet, Purpose<SigningKey> realmPurpose) {
        // This runs before the claims reach the builder because it inserts braledex/sig into
        // jwtClaimsSet itself. It applies to HMAC algorithms only.
        if (jwtSigningOptions.getAlgorithm().getAlgorithmType() == JwsAlgorithmType.HMAC) {
            signForAuthenticityOnSubsequentPresentation(jwtClaimsSet);
        }

        // With NONE, no key is looked up, and the token carries only alg none.
        if (jwtSigningOptions.getAlgorithm() == JwsAlgorithm.NONE) {
            final SignedJwtBuilderImpl builder = jwtBuilderFactory.jws(new NOPSigningHandler());
            return builder.headers().alg(JwsAlgorithm.NONE).done().claims(jwtClaimsSet);
        }

        try {
            final SigningKey signingKey = jwtSigningOptions.getCredentials().getActiveSecret(realmPurpose)
                    .getOrThrowUninterruptibly();

            final SigningHandler handler = signingManager.newSigningHandler(signingKey.export(KeyFormatRaw.INSTANCE));

            SignedJwtBuilderImpl jws = jwtBuilderFactory.jws(handler);

            JwsHeaderBuilder headers = jws.headers();

            // HMAC tokens get no kid header, so verification tries every valid secret for the
            // purpose.
            if (jwtSigningOptions.getAlgorithm().getAlgorithmType() != JwsAlgorithmType.HMAC) {
                headers = headers.kid(signingKey.getStableId());
            }

            return headers.alg(jwtSigningOptions.getAlgorithm()).done().claims(jwtClaimsSet);

        } catch (NoSuchSecretException e) {
            // shouldn't be possible
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generate a SignedJwtBuilder for a nested jwt, for the passed in purpose.
     * Call the {@link SignedJwtBuilderImpl#claims} after adding any required headers.
     *
     * @param encryptedJwtBuilder builder for the jwt itself.
     * @param purpose credentials purpose to extract the key from the secrets
     * @param instanceId instance id associated with the purpose
     * @return a partially built signed jwt builder
     */
    public EncryptedThenSignedJwtBuilder signJwt(EncryptedJwtBuilder encryptedJwtBuilder,
            DefaultingPurpose<SigningKey> purpose, String instanceId) {

        // Unlike the claims-set overload, this one adds no authenticity claim for HMAC algorithms.
        if (jwtSigningOptions.getAlgorithm() == JwsAlgorithm.NONE) {
            return encryptedJwtBuilder.signedWith(new NOPSigningHandler(), JwsAlgorithm.NONE);
        }

        try {

            final SigningKey signingKey = jwtSigningOptions.getCredentials().getActiveSecret(purpose, instanceId)
                    .getOrThrowUninterruptibly();

            final SigningHandler handler = signingManager.newSigningHandler(signingKey.export(KeyFormatRaw.INSTANCE));

            EncryptedThenSignedJwtHeaderBuilder headers = encryptedJwtBuilder.signedWith(handler,
                    jwtSigningOptions.getAlgorithm()).headers();

            // As in the other overload, HMAC tokens are left without a kid header.
            if (jwtSigningOptions.getAlgorithm().getAlgorithmType() != JwsAlgorithmType.HMAC) {
                headers.kid(signingKey.getStableId());
            }

            return headers.done();
        } catch (NoSuchSecretException e) {
            // shouldn't be possible
            throw new IllegalStateException(e);
        }
    }

    /**
     * If we are using a MAC-based signing, sign the claims with the AM authenticity key and
     * insert the signature as a claim. This should mean that subsequent presentations can be
     * checked for authenticity.
     *
     * @param claims - id token claims
     */
    private void signForAuthenticityOnSubsequentPresentation(JwtClaimsSet claims) {
        try {

            final SigningKey signingKey = jwtSigningOptions.getCredentials()
                    .getActiveSecret(Purpose.purpose("am.services.oauth2.jwt.authenticity.signing", SigningKey.class))
                    .getOrThrowUninterruptibly();

            JsonValue braledexClaims = claims.get(JwtConstants.BRALEDEX_CLAIMS);

            // An absent or null braledex claim is replaced with an empty object so that sig has
            // somewhere to go.
            if (braledexClaims == null || braledexClaims.isNull()) {
                braledexClaims = JsonValue.json(JsonValue.object());
                claims.put(JwtConstants.BRALEDEX_CLAIMS, braledexClaims.getObject());
            }

            // The HMAC covers the claims as they are now, including any just-added empty braledex
            // object but not sig. validateAmSignature removes sig to rebuild the same bytes.
            byte[] signature = hmacSign(signingKey, claims.toJsonValue());
            // Z85 turns the raw HMAC bytes into a JSON string value, and validateAmSignature
            // decodes it with Z85.DECODER.
            braledexClaims.put(JwtConstants.AM_SIGNATURE, Z85.ENCODER.encodeBytes(signature));

        } catch (SignatureException | NoSuchSecretException e) {
            // A failure is only logged. signJwt goes on to sign the token without braledex/sig,
            // and verifySelfIssuedJwsSignature will then reject it for HMAC algorithms.
            LOGGER.warn("OAuth2 Provider Hmac Shared Secret cannot be used - HMAC-signed id_token authenticity "
                    + "cannot be assured", e);
        }
    }

    /**
     * HMAC sign a json jwt.
     * @param signingKey the secret to be used to sign the jwt
     * @param claims the jwt claims
     * @return the hmac signature
     * @throws SignatureException if the jwt could not be signed
     */
    public static byte[] hmacSign(SigningKey signingKey, JsonValue claims) throws SignatureException {
        // The claims are serialised to UTF-8 JSON, and the verifier must serialise them to
        // identical bytes for the HMAC to match.
        return hmacSign(signingKey, Utils.writeJsonObject(claims.asMap()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * HMAC sign a byte array with a symmetric key.
     * @param signingKey the secret to be used to sign the jwt
     * @param message the message to sign
     * @return the hmac signature
     * @throws SignatureException if the jwt could not be signed
     */
    public static byte[] hmacSign(SigningKey signingKey, byte[] message) throws SignatureException {
        // HmacSHA256 is used whatever JWS algorithm is configured.
        Signature signature = signingKey.getSignature("HmacSHA256");
        signature.update(message);
        return signature.sign();
    }
}
