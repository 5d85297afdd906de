/*
 * Drives JwtSigningHandler and JwtSignatureVerificationHandler through HS256, RS256 and unsigned
 * tokens, with each test building its own facade from fixed HMAC keys and one RSA pair. It checks
 * which key a verifier picks: by kid, through a defaulting instance purpose, or from a stream of
 * HMAC keys. It checks that altered or mismatched tokens are refused, and that HMAC tokens carry
 * an authenticity claim signed with the key held under AUTHENTICITY. The static helpers for
 * claims, options and keys are reused by the claims-validation and encryption tests in the same
 * package.
 */
package org.braledex.openam.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Utils;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.junit.jupiter.api.Test;

class JwtSigningHandlerTest {

    /**
     * The HMAC key under this label signs the "sig" entry of the "braledex" claim on HMAC tokens.
     */
    static final String AUTHENTICITY = "am.services.oauth2.jwt.authenticity.signing";
    /**
     * Both purposes read the "realm.signing" list; only the secret type differs.
     */
    static final Purpose<SigningKey> SIGNING = Purpose.purpose("realm.signing", SigningKey.class);
    static final Purpose<VerificationKey> VERIFICATION = Purpose.purpose("realm.signing", VerificationKey.class);
    /**
     * Generated once per class load. Every rsaKeys list uses this same pair, whatever its stable
     * id.
     */
    private static final KeyPair RSA = rsaKeyPair();
    private static final SecretKey HMAC = hmacKey(1);

    @Test
    void hmacTokenCarriesAnAuthenticityClaimThatSelfIssuedVerificationChecks() {
        // The authenticity key (seed 2) differs from the token key (seed 1), so the two signatures
        // are independent.
        JwtSigningOptions options = options(JwsAlgorithm.HS256, Map.of("realm.signing", hmacKeys("hmac", HMAC),
                AUTHENTICITY, hmacKeys("authenticity", hmacKey(2))));
        SignedJwt jwt = SignedJwt.parse(new JwtSigningHandler(options).signJwt(claims(), SIGNING).build());

        // HS256 tokens carry no kid.
        assertNull(jwt.getHeader().getKeyId());
        assertNotNull(jwt.getClaimsSet().get("braledex").asMap().get("sig"));
        assertTrue(new JwtSignatureVerificationHandler(options).verifySelfIssuedJwsSignature(jwt, VERIFICATION));
    }

    @Test
    void selfIssuedVerificationRefusesAnHmacTokenWithoutTheSignersAuthenticityClaim() {
        // There is no AUTHENTICITY label here, so signing still succeeds but adds no "braledex"
        // claim.
        JwtSigningOptions unauthenticated = options(JwsAlgorithm.HS256, Map.of("realm.signing", hmacKeys("h", HMAC)));
        JwtSigningOptions authenticated = options(JwsAlgorithm.HS256, Map.of("realm.signing", hmacKeys("h", HMAC),
                AUTHENTICITY, hmacKeys("authenticity", hmacKey(2))));
        JwtSigningOptions otherAuthenticity = options(JwsAlgorithm.HS256, Map.of("realm.signing",
                hmacKeys("h", HMAC), AUTHENTICITY, hmacKeys("authenticity", hmacKey(3))));

        SignedJwt unsigned = SignedJwt.parse(new JwtSigningHandler(unauthenticated).signJwt(claims(), SIGNING).build());
        assertTrue(unsigned.getClaimsSet().get("braledex").isNull());
        // A verifier that holds an authenticity key refuses a token lacking the claim, even though
        // its HMAC signature is valid.
        assertFalse(new JwtSignatureVerificationHandler(authenticated)
                .verifySelfIssuedJwsSignature(unsigned, VERIFICATION));

        SignedJwt signed = SignedJwt.parse(new JwtSigningHandler(authenticated).signJwt(claims(), SIGNING).build());
        // Seed 3 against seed 2: the claim was signed with another authenticity key, so it is
        // refused.
        assertFalse(new JwtSignatureVerificationHandler(otherAuthenticity)
                .verifySelfIssuedJwsSignature(signed, VERIFICATION));
    }

    @Test
    void rsaTokenIsVerifiedWithThePublicKeyNamedByItsKid() {
        JwtSigningOptions options = options(JwsAlgorithm.RS256, Map.of("realm.signing", rsaKeys("rsa")));
        String token = new JwtSigningHandler(options).signJwt(claims(), SIGNING).build();
        SignedJwt jwt = SignedJwt.parse(token);
        JwtSignatureVerificationHandler verifier = new JwtSignatureVerificationHandler(options);

        // The kid is the signing key's stable id.
        assertEquals("rsa", jwt.getHeader().getKeyId());
        assertTrue(verifier.verifyJwsSignature(jwt, VERIFICATION));

        // This is the same RSA pair under stable id "other", so the signature itself would match.
        // The refusal comes from the kid naming no key in the verifier's facade.
        JwtSigningOptions otherKid = options(JwsAlgorithm.RS256, Map.of("realm.signing", rsaKeys("other")));
        SignedJwt unknownKid = SignedJwt.parse(new JwtSigningHandler(otherKid).signJwt(claims(), SIGNING).build());
        assertFalse(verifier.verifyJwsSignature(unknownKid, VERIFICATION));

        // Targets the first character of the signature segment, just after the last dot. Swapping
        // 'A' and 'B' guarantees a change, so "Abc" becomes "Bbc" and anything else starts with
        // "A".
        int signature = token.lastIndexOf('.') + 1;
        char changed = token.charAt(signature) == 'A' ? 'B' : 'A';
        String tampered = token.substring(0, signature) + changed + token.substring(signature + 1);
        assertFalse(verifier.verifyJwsSignature(SignedJwt.parse(tampered), VERIFICATION));

        // A verifier configured for HS256 refuses an RS256 token, even with matching keys.
        JwtSigningOptions hmacConfigured = options(JwsAlgorithm.HS256, Map.of("realm.signing", rsaKeys("rsa")));
        assertFalse(new JwtSignatureVerificationHandler(hmacConfigured).verifyJwsSignature(jwt, VERIFICATION));
    }

    @Test
    void unsignedTokenHasAlgNoneAndAnEmptySignature() {
        // NONE needs no keys, so an empty map is enough.
        JwtSigningOptions options = options(JwsAlgorithm.NONE, Map.of());
        String token = new JwtSigningHandler(options).signJwt(claims(), SIGNING).build();
        SignedJwt jwt = SignedJwt.parse(token);

        assertEquals(JwsAlgorithm.NONE, jwt.getHeader().getAlgorithm());
        // The compact form is header.payload. with an empty signature part.
        assertTrue(token.endsWith("."));
        // Accepted because the verifier is also configured for NONE.
        assertTrue(new JwtSignatureVerificationHandler(options).verifyJwsSignature(jwt, VERIFICATION));
    }

    @Test
    void defaultingPurposeVerifiesWithTheInstanceKeyElseTheDefaultKey() throws Exception {
        KeyPair instance = rsaKeyPair();
        // The instance key is a separate RSA pair from the default one.
        JwtSigningOptions options = options(JwsAlgorithm.RS256, Map.of("realm.signing", rsaKeys("default"),
                "instance.one", List.of(new SigningKey("one", instance.getPrivate()),
                        new VerificationKey("one", instance.getPublic()))));
        DefaultingPurpose<VerificationKey> purpose = new DefaultingPurpose<>(VERIFICATION, "instance.%s");
        JwtSigningHandler signer = new JwtSigningHandler(options);
        JwtSignatureVerificationHandler verifier = new JwtSignatureVerificationHandler(options);

        SignedJwt byInstance = signer.signJwt(claims(), Purpose.purpose("instance.one", SigningKey.class)).asJwt();
        SignedJwt byDefault = signer.signJwt(claims(), SIGNING).asJwt();
        // "instance.one" has keys, so the instance key verifies the token signed for that
        // instance.
        assertTrue(verifier.verifyJwsSignature(byInstance, purpose, "one"));
        // "instance.two" has none, so verification falls back to "realm.signing" and the default
        // key.
        assertTrue(verifier.verifyJwsSignature(byDefault, purpose, "two"));
        // "instance.one" exists, so no fallback happens, and the token signed with the default key
        // is refused.
        assertFalse(verifier.verifyJwsSignature(byDefault, purpose, "one"));
    }

    @Test
    void hmacVerifyAcceptsTheSigningKeyAmongOthersOnly() throws Exception {
        byte[] message = "message".getBytes(StandardCharsets.UTF_8);
        byte[] signature = JwtSigningHandler.hmacSign(new SigningKey("h", HMAC), message);
        VerificationKey right = new VerificationKey("h", HMAC);
        VerificationKey wrong = new VerificationKey("w", hmacKey(9));

        // True when any key in the stream matches; here the match is the second key.
        assertTrue(JwtSignatureVerificationHandler.hmacVerify(Stream.of(wrong, right), message, signature));
        assertFalse(JwtSignatureVerificationHandler.hmacVerify(Stream.of(wrong), message, signature));
        // No keys means no match, not an error.
        assertFalse(JwtSignatureVerificationHandler.hmacVerify(Stream.empty(), message, signature));

        JsonValue json = JsonValue.json(Map.of("sub", "alice"));
        // The JsonValue overload signs the JSON text produced by Utils.writeJsonObject, so
        // verifying those UTF-8 bytes succeeds.
        byte[] jsonSignature = JwtSigningHandler.hmacSign(new SigningKey("h", HMAC), json);
        byte[] jsonBytes = Utils.writeJsonObject(json.asMap()).getBytes(StandardCharsets.UTF_8);
        assertTrue(JwtSignatureVerificationHandler.hmacVerify(Stream.of(right), jsonBytes, jsonSignature));
    }

    static JwtClaimsSet claims() {
        // Times are in seconds, and exp lies ten minutes ahead, inside the limits that the
        // claims-validation test probes.
        long now = System.currentTimeMillis() / 1000L;
        JwtClaimsSet claims = new JwtClaimsSet(new LinkedHashMap<>());
        claims.put("iss", "issuer");
        claims.put("aud", "audience");
        claims.put("exp", now + 600L);
        claims.put("iat", now);
        return claims;
    }

    static JwtSigningOptions options(JwsAlgorithm algorithm, Map<String, List<CryptoKey>> secrets) {
        return new JwtSigningOptions(new SecretsProviderFacade(secrets), algorithm);
    }

    /**
     * The signing key comes first, so signing purposes find it as the active key; the same secret
     * does the verifying.
     */
    static List<CryptoKey> hmacKeys(String stableId, SecretKey key) {
        return List.of(new SigningKey(stableId, key), new VerificationKey(stableId, key));
    }

    /**
     * Both keys share the class's RSA pair; only the stable id varies.
     */
    static List<CryptoKey> rsaKeys(String stableId) {
        return List.of(new SigningKey(stableId, RSA.getPrivate()), new VerificationKey(stableId, RSA.getPublic()));
    }

    static SecretKey hmacKey(int seed) {
        // Thirty-two zero bytes with the seed in the first byte. The key is deterministic and
        // differs for each seed from 0 to 255.
        byte[] key = new byte[32];
        key[0] = (byte) seed;
        return new SecretKeySpec(key, "HmacSHA256");
    }

    static KeyPair rsaKeyPair() {
        try {
            return KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (java.security.NoSuchAlgorithmException e) {
            // Wrapped as an unchecked exception so the method can initialize static fields.
            throw new IllegalStateException(e);
        }
    }
}
