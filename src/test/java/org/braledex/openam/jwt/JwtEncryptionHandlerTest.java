/*
 * Encrypts claims with JwtEncryptionHandler and reads them back with JwtDecryptionHandler, both
 * configured from one facade holding a fixed AES key and an RSA pair. It covers plain JWEs, a JWS
 * nested in a JWE, and a JWE nested in a JWS with per-instance purposes. It also covers the cases
 * where decryption must fail: a different algorithm, encryption method, kid or key from the
 * token's. Finally it shows that a JWE without a kid is tried against every key, and that
 * encrypting with an unknown purpose fails.
 */
package org.braledex.openam.jwt;

import static org.braledex.openam.jwt.JwtSigningHandlerTest.claims;
import static org.braledex.openam.jwt.JwtSigningHandlerTest.rsaKeys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.json.jose.builders.EncryptedJwtBuilder;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SignedJwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.jwt.exceptions.DecryptionFailedException;
import org.braledex.openam.secrets.DefaultingPurpose;
import org.braledex.openam.secrets.SecretsProviderFacade;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.junit.jupiter.api.Test;

class JwtEncryptionHandlerTest {

    /**
     * This label is shared by the encryption purpose and the SECRETS entry.
     */
    private static final Purpose<CryptoKey> ENCRYPTION = Purpose.purpose("realm.encryption", CryptoKey.class);
    /**
     * A seed 1 key. The tests make a wrong match by using seed 2 or another stable id.
     */
    private static final CryptoKey AES = aesKey("aes", 1);
    private static final SecretsProviderFacade SECRETS = new SecretsProviderFacade(Map.of(
            "realm.encryption", List.of(AES), "realm.signing", rsaKeys("rsa")));

    @Test
    void encryptedClaimsDecryptToAnUnsignedJwtOfTheSameClaims() throws Exception {
        JwtClaimsSet claims = claims();
        // A128KW with A128GCM. The header should record both, with the key's stable id as kid.
        EncryptedJwt jwe = new EncryptedJwt(handler(JweAlgorithm.A128KW).encryptJwt(claims, ENCRYPTION).build());

        assertEquals(JweAlgorithm.A128KW, jwe.getHeader().getAlgorithm());
        assertEquals(EncryptionMethod.A128GCM, jwe.getHeader().getEncryptionMethod());
        assertEquals("aes", jwe.getHeader().getKeyId());
        // A plain JWE decrypts to a SignedJwt with alg NONE that carries the same claims.
        SignedJwt jwt = decrypter(JweAlgorithm.A128KW, SECRETS).decryptJwe(jwe, ENCRYPTION);
        assertEquals(JwsAlgorithm.NONE, jwt.getHeader().getAlgorithm());
        assertEquals(claims.toJsonValue().asMap(), jwt.getClaimsSet().toJsonValue().asMap());
    }

    @Test
    void signedThenEncryptedJwtDecryptsToTheSignedJwt() throws Exception {
        JwtSigningOptions signing = new JwtSigningOptions(SECRETS, JwsAlgorithm.RS256);
        // Signed with RS256, then encrypted with DIRECT. Decryption must return the inner JWS
        // intact, with its kid.
        EncryptedJwt jwe = new EncryptedJwt(handler(JweAlgorithm.DIRECT).encryptJwt(
                new JwtSigningHandler(signing).signJwt(claims(), JwtSigningHandlerTest.SIGNING), ENCRYPTION).build());

        SignedJwt jwt = decrypter(JweAlgorithm.DIRECT, SECRETS).decryptJwe(jwe, ENCRYPTION);
        assertEquals("rsa", jwt.getHeader().getKeyId());
        assertTrue(new JwtSignatureVerificationHandler(signing)
                .verifyJwsSignature(jwt, JwtSigningHandlerTest.VERIFICATION));
    }

    @Test
    void encryptedThenSignedJwtVerifiesAndDecryptsInPlace() throws Exception {
        JwtSigningOptions signing = new JwtSigningOptions(SECRETS, JwsAlgorithm.RS256);
        // Example: "instance.%s.encryption" with "one" gives "instance.one.encryption". SECRETS
        // has no such label, so both encryption and decryption fall back to "realm.encryption".
        DefaultingPurpose<CryptoKey> encryption = new DefaultingPurpose<>(ENCRYPTION, "instance.%s.encryption");
        EncryptedJwtBuilder builder = handler(JweAlgorithm.DIRECT)
                .buildEncryptedThenSignedJwt(new JwtBuilderFactory(), encryption, "one").claims(claims());
        // "instance.%s" with "one" gives "instance.one", which is also absent, so signing and
        // verification use "realm.signing".
        EncryptedThenSignedJwt jwt = new JwtSigningHandler(signing)
                .signJwt(builder, new DefaultingPurpose<>(JwtSigningHandlerTest.SIGNING, "instance.%s"), "one")
                .asJwt();

        assertTrue(new JwtSignatureVerificationHandler(signing).verifyJwsSignature(jwt,
                new DefaultingPurpose<>(JwtSigningHandlerTest.VERIFICATION, "instance.%s"), "one"));
        // The result is ignored because decryption fills jwt in place, leaving its claims readable
        // afterwards.
        decrypter(JweAlgorithm.DIRECT, SECRETS).decryptJwe(jwt, encryption, "one");
        assertEquals("issuer", jwt.getClaimsSet().getIssuer());
    }

    @Test
    void decryptionFailsOnAnotherHeaderKidOrKeyAndTriesEveryKeyWithoutKid() throws Exception {
        // The result is used directly as an EncryptedJwt, without a text round trip, so its header
        // keeps the kid "aes".
        EncryptedJwt jwe = (EncryptedJwt) handler(JweAlgorithm.DIRECT).encryptJwt(claims(), ENCRYPTION);
        SecretsProviderFacade wrongKey = new SecretsProviderFacade(
                Map.of("realm.encryption", List.of(aesKey("aes", 2))));
        SecretsProviderFacade otherKid = new SecretsProviderFacade(
                Map.of("realm.encryption", List.of(aesKey("other", 1))));

        // A decrypter set for A128KW refuses the DIRECT header.
        assertThrows(DecryptionFailedException.class,
                () -> decrypter(JweAlgorithm.A128KW, SECRETS).decryptJwe(jwe, ENCRYPTION));
        // Same algorithm, but A256GCM refuses the A128GCM header.
        assertThrows(DecryptionFailedException.class, () -> new JwtDecryptionHandler(new JwtEncryptionOptions(
                SECRETS, JweAlgorithm.DIRECT, EncryptionMethod.A256GCM)).decryptJwe(jwe, ENCRYPTION));
        // The only key has stable id "other", so no key matches kid "aes".
        assertThrows(DecryptionFailedException.class,
                () -> decrypter(JweAlgorithm.DIRECT, otherKid).decryptJwe(jwe, ENCRYPTION));
        // The kid matches, but the key comes from seed 2, so the content cannot be decrypted.
        assertThrows(DecryptionFailedException.class,
                () -> decrypter(JweAlgorithm.DIRECT, wrongKey).decryptJwe(jwe, ENCRYPTION));

        // Built straight from the key, with no kid in the header.
        EncryptedJwt withoutKid = new JwtBuilderFactory().jwe(AES.export(null)).headers()
                .alg(JweAlgorithm.DIRECT).enc(EncryptionMethod.A128GCM).done().claims(claims()).asJwt();
        // The wrong seed 2 key is listed first and is the active one. Success therefore shows that
        // every key is tried when the header has no kid.
        SecretsProviderFacade twoKeys = new SecretsProviderFacade(
                Map.of("realm.encryption", List.of(aesKey("wrong", 2), AES)));
        assertEquals("issuer", decrypter(JweAlgorithm.DIRECT, twoKeys)
                .decryptJwe(withoutKid, ENCRYPTION).getClaimsSet().getIssuer());

        // There are no secrets under "none", so encryption itself throws NoSuchSecretException.
        assertThrows(NoSuchSecretException.class, () -> handler(JweAlgorithm.DIRECT)
                .encryptJwt(claims(), Purpose.purpose("none", CryptoKey.class)));
    }

    private static JwtEncryptionHandler handler(JweAlgorithm algorithm) {
        return new JwtEncryptionHandler(new JwtEncryptionOptions(SECRETS, algorithm, EncryptionMethod.A128GCM));
    }

    private static JwtDecryptionHandler decrypter(JweAlgorithm algorithm, SecretsProviderFacade secrets) {
        return new JwtDecryptionHandler(new JwtEncryptionOptions(secrets, algorithm, EncryptionMethod.A128GCM));
    }

    private static CryptoKey aesKey(String stableId, int seed) {
        // Sixteen bytes give an AES-128 key, matching A128KW and A128GCM. Only the first byte
        // depends on the seed, so different seeds from 0 to 255 give different keys.
        byte[] key = new byte[16];
        key[0] = (byte) seed;
        return new CryptoKey(stableId, new SecretKeySpec(key, "AES"));
    }
}
