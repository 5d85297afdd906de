/*
 * Checks how SecretsProviderFacade, built from a fixed map of labels to key lists, finds secrets
 * by a Purpose's label and key type. Every lookup is read with getOrThrowUninterruptibly, so a
 * missing secret shows up as NoSuchSecretException. The second test checks that a
 * DefaultingPurpose uses an instance's own label when the map has one, and the plain label's keys
 * otherwise.
 */
package org.braledex.openam.secrets;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.secrets.keys.VerificationKey;
import org.junit.jupiter.api.Test;

class SecretsProviderFacadeTest {

    private static final Purpose<SigningKey> SIGNING = Purpose.purpose("default", SigningKey.class);
    private static final Purpose<VerificationKey> VERIFICATION = Purpose.purpose("default", VerificationKey.class);
    /**
     * The tests expect instance id "one" to name the map's "instance.one" label, and "two" to name
     * no label, so "two" falls back to "default".
     */
    private static final DefaultingPurpose<SigningKey> INSTANCE_SIGNING =
            new DefaultingPurpose<>(SIGNING, "instance.%s");

    private final SigningKey active = key("active");
    private final SigningKey older = key("older");
    private final VerificationKey verification = new VerificationKey("verification", secret("active"));
    private final SigningKey instance = key("instance");
    /**
     * The "default" list puts the verification key between the two signing keys. The tests can
     * then check that filtering by type keeps the signing keys' order, and that the active secret
     * is the first key of the requested type.
     */
    private final SecretsProviderFacade secrets = new SecretsProviderFacade(Map.<String, List<CryptoKey>>of(
            "default", List.of(active, verification, older), "instance.one", List.of(instance)));

    @Test
    void looksUpTheSecretsOfAPurposeByLabelAndType() throws NoSuchSecretException {
        assertEquals(active, secrets.getActiveSecret(SIGNING).getOrThrowUninterruptibly());
        assertEquals(older, secrets.getNamedSecret(SIGNING, "older").getOrThrowUninterruptibly());
        assertEquals(List.of(active, older),
                secrets.getValidSecrets(SIGNING).getOrThrowUninterruptibly().collect(toList()));
        assertEquals(verification, secrets.getActiveSecret(VERIFICATION).getOrThrowUninterruptibly());
        // The name exists under the label, but on a key of another type, so the lookup still
        // fails.
        assertThrows(NoSuchSecretException.class,
                () -> secrets.getNamedSecret(SIGNING, "verification").getOrThrowUninterruptibly());
        // A label that is absent from the map fails as well; it does not give an empty result.
        assertThrows(NoSuchSecretException.class,
                () -> secrets.getActiveSecret(Purpose.purpose("none", SigningKey.class)).getOrThrowUninterruptibly());
    }

    @Test
    void defaultingPurposeUsesTheInstanceSecretsElseTheDefault() throws NoSuchSecretException {
        assertEquals(instance, secrets.getActiveSecret(INSTANCE_SIGNING, "one").getOrThrowUninterruptibly());
        assertEquals(List.of(instance),
                secrets.getValidSecrets(INSTANCE_SIGNING, "one").getOrThrowUninterruptibly().collect(toList()));
        // Once the instance label is found, the default keys are not searched, so "active" is
        // missing there.
        assertThrows(NoSuchSecretException.class,
                () -> secrets.getNamedSecret(INSTANCE_SIGNING, "one", "active").getOrThrowUninterruptibly());
        assertEquals(active, secrets.getActiveSecret(INSTANCE_SIGNING, "two").getOrThrowUninterruptibly());
        assertEquals(older, secrets.getNamedSecret(INSTANCE_SIGNING, "two", "older").getOrThrowUninterruptibly());
    }

    private static SigningKey key(String stableId) {
        return new SigningKey(stableId, secret(stableId));
    }

    private static SecretKeySpec secret(String stableId) {
        // The key bytes are the id's text in the platform charset; "HmacSHA256" only names the
        // algorithm, and its length is not checked.
        return new SecretKeySpec(stableId.getBytes(), "HmacSHA256");
    }
}
