/*
 * Runs one generated claims set through every token form the JWT handlers support and prints each
 * token with the result of its check. A single SecretsProviderFacade built from in-memory keys
 * feeds every handler, so each step finds its key by purpose label. The steps cover HMAC signing,
 * RSA signing, direct AES encryption, signed-then-encrypted nesting and encrypted-then-signed
 * nesting. Each token is built to compact text and parsed back before it is checked. The nested
 * signed token recovered by decryption is then validated against the issuer and accepted audience
 * given as arguments.
 */
package org.braledex.example;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.jwt.JwtClaimsValidationHandler;
import org.braledex.openam.jwt.JwtClaimsValidationOptions;
import org.braledex.openam.jwt.JwtDecryptionHandler;
import org.braledex.openam.jwt.JwtEncryptionHandler;
import org.braledex.openam.jwt.JwtEncryptionOptions;
import org.braledex.openam.jwt.JwtSignatureVerificationHandler;
import org.braledex.openam.jwt.JwtSigningHandler;
import org.braledex.openam.jwt.JwtSigningOptions;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;

/**
 * Signs, verifies, encrypts, decrypts and validates one claims set with freshly generated keys.
 * Arguments: issuer, audience, accepted audience.
 */
public final class JwtExample {

    /**
     * SIGNING and VERIFICATION share the "signing" label. The facade tells them apart only by
     * secret type, so both read the one RSA list built below.
     */
    private static final Purpose<SigningKey> SIGNING = Purpose.purpose("signing", SigningKey.class);
    private static final Purpose<VerificationKey> VERIFICATION = Purpose.purpose("signing", VerificationKey.class);
    private static final Purpose<CryptoKey> ENCRYPTION = Purpose.purpose("encryption", CryptoKey.class);

    private JwtExample() {
    }

    /**
     * @param args issuer, audience and accepted audience
     * @throws Exception if a step fails
     */
    public static void main(String[] args) throws Exception {
        // One HMAC secret backs both the signing entry and the verification entry, because HMAC
        // uses the same key on both sides.
        SecretKey hmac = KeyGenerator.getInstance("HmacSHA256").generateKey();
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The signing key comes first, so it is the active secret of any signing purpose on these
        // labels.
        List<CryptoKey> hmacKeys = List.of(new SigningKey("hmac", hmac), new VerificationKey("hmac", hmac));
        // Map.of rejects duplicate labels. The HMAC list is registered twice: once under "hmac"
        // for the token itself, and once under the authenticity label, whose key signs the extra
        // "sig" claim on HMAC tokens. The AES key's stable id "aes" becomes the JWE kid.
        SecretsProviderFacade secrets = new SecretsProviderFacade(Map.of(
                "hmac", hmacKeys, "am.services.oauth2.jwt.authenticity.signing", hmacKeys,
                "signing", List.of(new SigningKey("rsa", rsa.getPrivate()),
                        new VerificationKey("rsa", rsa.getPublic())),
                "encryption", List.of(new CryptoKey("aes", KeyGenerator.getInstance("AES").generateKey()))));

        JwtSigningOptions hs256 = new JwtSigningOptions(secrets, JwsAlgorithm.HS256);
        // The token is built to text and parsed back, so verification sees what a receiver would
        // see. At least two arguments are needed here, because claims reads args[0] and args[1].
        SignedJwt hmacJwt = SignedJwt.parse(new JwtSigningHandler(hs256).signJwt(claims(args),
                Purpose.purpose("hmac", SigningKey.class)).build());
        System.out.println("HS256: " + hmacJwt.build());
        // Self-issued verification also checks the authenticity claim that HMAC tokens carry. Here
        // that claim is signed with the same HMAC key.
        System.out.println("HS256 self-issued verified: " + new JwtSignatureVerificationHandler(hs256)
                .verifySelfIssuedJwsSignature(hmacJwt, Purpose.purpose("hmac", VerificationKey.class)));

        // The signer and the verifier share one options object, so both use RS256 and the same
        // facade.
        JwtSigningOptions rs256 = new JwtSigningOptions(secrets, JwsAlgorithm.RS256);
        JwtSigningHandler signer = new JwtSigningHandler(rs256);
        JwtSignatureVerificationHandler verifier = new JwtSignatureVerificationHandler(rs256);
        SignedJwt rsaJwt = SignedJwt.parse(signer.signJwt(claims(args), SIGNING).build());
        System.out.println("RS256: " + rsaJwt.build());
        // The verifier picks the public key whose stable id matches the header kid "rsa".
        System.out.println("RS256 verified: " + verifier.verifyJwsSignature(rsaJwt, VERIFICATION));

        // DIRECT means the purpose's AES key encrypts the A128GCM content itself, with no wrapped
        // key.
        JwtEncryptionOptions encryption =
                new JwtEncryptionOptions(secrets, JweAlgorithm.DIRECT, EncryptionMethod.A128GCM);
        JwtEncryptionHandler encrypter = new JwtEncryptionHandler(encryption);
        JwtDecryptionHandler decrypter = new JwtDecryptionHandler(encryption);
        EncryptedJwt jwe = new EncryptedJwt(encrypter.encryptJwt(claims(args), ENCRYPTION).build());
        System.out.println("JWE: " + jwe.build());
        // decryptJwe returns a SignedJwt even for plain claims, and its claims equal the
        // originals.
        System.out.println("JWE claims: " + decrypter.decryptJwe(jwe, ENCRYPTION).getClaimsSet().toJsonValue().asMap());
        // The token is signed with RSA first and then encrypted, so decryption yields a SignedJwt
        // that still has to be verified.
        EncryptedJwt ste =
                new EncryptedJwt(encrypter.encryptJwt(signer.signJwt(claims(args), SIGNING), ENCRYPTION).build());
        SignedJwt nested = decrypter.decryptJwe(ste, ENCRYPTION);
        System.out.println("Signed then encrypted: " + ste.build());
        System.out.println("Nested JWS verified: " + verifier.verifyJwsSignature(nested, VERIFICATION));

        // Worked example: "%s.encryption" with instance "instance" gives the label
        // "instance.encryption". The map has no such label, so lookups fall back to "encryption".
        // In the same way, "%s.signing" below falls back to "signing".
        DefaultingPurpose<CryptoKey> instanceEncryption = new DefaultingPurpose<>(ENCRYPTION, "%s.encryption");
        // The encryption builder takes the claims and the signer wraps it, giving a JWS whose
        // payload is the JWE.
        EncryptedThenSignedJwt ets = signer.signJwt(encrypter.buildEncryptedThenSignedJwt(new JwtBuilderFactory(),
                instanceEncryption, "instance").claims(claims(args)),
                new DefaultingPurpose<>(SIGNING, "%s.signing"), "instance").asJwt();
        System.out.println("Encrypted then signed: " + ets.build());
        // Verification needs the same label format and instance id as signing, so that it resolves
        // to the same RSA key.
        System.out.println("Encrypted then signed verified: "
                + verifier.verifyJwsSignature(ets, new DefaultingPurpose<>(VERIFICATION, "%s.signing"), "instance"));
        // The return value is unused because decryption fills ets in place. The claims are
        // therefore read from ets on the next line.
        decrypter.decryptJwe(ets, instanceEncryption, "instance");
        System.out.println("Encrypted then signed claims: " + ets.getClaimsSet().toJsonValue().asMap());

        try {
            // Failures are raised as IllegalArgumentException carrying the rule's message, which
            // is printed rather than propagated. The claims carry args[1] as their audience, and
            // args[2] is the only accepted audience. A missing third argument throws
            // ArrayIndexOutOfBoundsException before the catch can apply.
            new JwtClaimsValidationHandler<>(JwtClaimsValidationOptions.options(IllegalArgumentException::new)
                    .setIssuer(args[0]).setAcceptedAudiences(List.of(args[2])), nested.getClaimsSet()).validateClaims();
            System.out.println("Claims: valid");
        } catch (IllegalArgumentException e) {
            System.out.println("Claims: " + e.getMessage());
        }
    }

    private static JwtClaimsSet claims(String[] args) {
        // Time is counted in seconds since the epoch; exp lies 600 seconds, ten minutes, after
        // iat.
        long now = System.currentTimeMillis() / 1000L;
        // A new map is made on every call, so each token gets its own claims and its own current
        // time.
        JwtClaimsSet claims = new JwtClaimsSet(new LinkedHashMap<>());
        claims.put("iss", args[0]);
        claims.put("aud", args[1]);
        claims.put("sub", "demo-user");
        claims.put("exp", now + 600L);
        claims.put("iat", now);
        return claims;
    }
}
