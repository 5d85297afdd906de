/*
 * Answers secret lookups from an in-memory map of labels to ordered key lists. Every lookup goes
 * through secrets, which reads the list under the purpose's label and keeps only keys of the
 * purpose's type; the first key kept is the active one. The DefaultingPurpose overloads first
 * resolve to either the instance purpose or the default purpose, then delegate. The search runs
 * when a method is called, but a missing secret is only raised when the returned promise is read.
 */
package org.braledex.openam.secrets;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Looks up the server's secrets by purpose. A purpose matches the secrets held under its label that are of its
 * secret type; the first of them is the active one.
 */
public class SecretsProviderFacade {

    /**
     * The map is held as passed, and the order of each list decides which key is active.
     */
    private final Map<String, List<CryptoKey>> secretsByLabel;

    /**
     * Creates the facade.
     *
     * @param secretsByLabel the secrets of each purpose label, the active one first
     */
    public SecretsProviderFacade(Map<String, List<CryptoKey>> secretsByLabel) {
        this.secretsByLabel = secretsByLabel;
    }

    /**
     * @param purpose the purpose
     * @param <T> the type of secret
     * @return the active secret of the purpose, or a NoSuchSecretException when it has none
     */
    public <T extends CryptoKey> Promise<T, NoSuchSecretException> getActiveSecret(Purpose<T> purpose) {
        // When nothing matches, this call still returns normally. The promise throws
        // NoSuchSecretException when it is read.
        return found(secrets(purpose).findFirst(), "No active secret for " + purpose.getLabel());
    }

    /**
     * @param purpose the defaulting purpose
     * @param instanceId the instance id
     * @param <T> the type of secret
     * @return the active secret of the instance, or of the default purpose where the instance has none
     */
    public <T extends CryptoKey> Promise<T, NoSuchSecretException> getActiveSecret(DefaultingPurpose<T> purpose,
            String instanceId) {
        return getActiveSecret(resolve(purpose, instanceId));
    }

    /**
     * @param purpose the purpose
     * @param stableId the stable id of the secret
     * @param <T> the type of secret
     * @return the purpose's secret with that stable id, or a NoSuchSecretException when it has none
     */
    public <T extends CryptoKey> Promise<T, NoSuchSecretException> getNamedSecret(Purpose<T> purpose,
            String stableId) {
        // Only keys of the purpose's type are compared by stable id. When ids repeat, the first
        // match wins.
        return found(secrets(purpose).filter(secret -> secret.getStableId().equals(stableId)).findFirst(),
                "No secret " + stableId + " for " + purpose.getLabel());
    }

    /**
     * @param purpose the defaulting purpose
     * @param instanceId the instance id
     * @param stableId the stable id of the secret
     * @param <T> the type of secret
     * @return the secret with that stable id of the instance, or of the default purpose where the instance has none
     */
    public <T extends CryptoKey> Promise<T, NoSuchSecretException> getNamedSecret(DefaultingPurpose<T> purpose,
            String instanceId, String stableId) {
        // Resolution only asks whether the instance label holds any key of the type, not this
        // stable id. A stable id missing under an existing instance label therefore does not fall
        // back to the default purpose.
        return getNamedSecret(resolve(purpose, instanceId), stableId);
    }

    /**
     * @param purpose the purpose
     * @param <T> the type of secret
     * @return every secret of the purpose, the active one first; empty when it has none
     */
    public <T extends CryptoKey> Promise<Stream<T>, NeverThrowsException> getValidSecrets(Purpose<T> purpose) {
        // The keys are collected first so the promise can hand out a fresh stream each time it is
        // read, since a stream cannot be consumed twice. No matching keys gives an empty stream,
        // never an error.
        List<T> valid = secrets(purpose).collect(Collectors.toList());
        return valid::stream;
    }

    /**
     * @param purpose the defaulting purpose
     * @param instanceId the instance id
     * @param <T> the type of secret
     * @return every secret of the instance, or of the default purpose where the instance has none
     */
    public <T extends CryptoKey> Promise<Stream<T>, NeverThrowsException> getValidSecrets(
            DefaultingPurpose<T> purpose, String instanceId) {
        return getValidSecrets(resolve(purpose, instanceId));
    }

    private <T extends CryptoKey> Stream<T> secrets(Purpose<T> purpose) {
        // An unknown label yields an empty stream. The type filter lets one label hold keys of
        // several types, with each purpose seeing only its own type.
        return secretsByLabel.getOrDefault(purpose.getLabel(), List.of()).stream()
                .filter(purpose.getSecretType()::isInstance)
                .map(purpose.getSecretType()::cast);
    }

    private <T extends CryptoKey> Purpose<T> resolve(DefaultingPurpose<T> purpose, String instanceId) {
        Purpose<T> instancePurpose = purpose.getInstancePurpose(instanceId);
        // Example: if "instance.two" has no key of the type, the default purpose is used. If
        // "instance.one" holds such keys, it is used even when a later stable-id search under it
        // finds nothing.
        return secrets(instancePurpose).findAny().isPresent() ? instancePurpose : purpose.getDefaultPurpose();
    }

    private static <T> Promise<T, NoSuchSecretException> found(Optional<T> secret, String message) {
        // The Optional is captured now, and orElseThrow runs only when the promise is read.
        return () -> secret.orElseThrow(() -> new NoSuchSecretException(message));
    }
}
