// Stand-in for the outside secrets library's raw key format.
package org.braledex.secrets.keys;

/**
 * Exports a key as the {@link java.security.Key} it holds.
 */
public enum KeyFormatRaw {
    /** The one raw format. */
    INSTANCE
}
