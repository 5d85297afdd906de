/*
 * Derives a purpose for each instance from a label pattern, and keeps a default purpose to fall
 * back on. SecretsProviderFacade.resolve chooses between the two on each lookup.
 */
package org.braledex.openam.secrets;

import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;

/**
 * A purpose whose secrets are looked up under a label of their own for each instance, and under a default purpose
 * where that label holds none.
 *
 * @param <T> the type of secret
 */
public class DefaultingPurpose<T extends CryptoKey> {

    /**
     * The default purpose also fixes the secret type of every instance purpose.
     */
    private final Purpose<T> defaultPurpose;
    private final String labelFormat;

    /**
     * Creates a defaulting purpose.
     *
     * @param defaultPurpose the purpose used where an instance has no secrets of its own
     * @param labelFormat the label of an instance's purpose, with one {@code %s} for the instance id
     */
    public DefaultingPurpose(Purpose<T> defaultPurpose, String labelFormat) {
        this.defaultPurpose = defaultPurpose;
        this.labelFormat = labelFormat;
    }

    /**
     * @return the purpose used where an instance has no secrets of its own
     */
    public Purpose<T> getDefaultPurpose() {
        return defaultPurpose;
    }

    /**
     * @param instanceId the instance id
     * @return the purpose of that instance: its own label, the default purpose's secret type
     */
    public Purpose<T> getInstancePurpose(String instanceId) {
        // Example: format "instance.%s" with id "one" gives the label "instance.one" and the
        // default's secret type. A format with no %s ignores the id, so all instances share one
        // label. A format with a second %s makes String.format throw.
        return Purpose.purpose(String.format(labelFormat, instanceId), defaultPurpose.getSecretType());
    }
}
