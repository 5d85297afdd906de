// Stand-in for the outside secrets library's purpose, which no registry serves.
package org.braledex.secrets;

/**
 * What a secret is for: the label its secrets are held under, and the type of secret it takes.
 *
 * @param <T> the type of secret
 */
public final class Purpose<T> {

    private final String label;
    private final Class<T> secretType;

    private Purpose(String label, Class<T> secretType) {
        this.label = label;
        this.secretType = secretType;
    }

    /**
     * @param label the label its secrets are held under
     * @param secretType the type of secret
     * @param <T> the type of secret
     * @return the purpose
     */
    public static <T> Purpose<T> purpose(String label, Class<T> secretType) {
        return new Purpose<>(label, secretType);
    }

    /**
     * @return the label its secrets are held under
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the type of secret
     */
    public Class<T> getSecretType() {
        return secretType;
    }
}
