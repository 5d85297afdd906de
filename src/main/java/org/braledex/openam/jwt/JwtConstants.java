/*
 * Holds two package-private string constants; the class cannot be instantiated.
 */
package org.braledex.openam.jwt;

/**
 * JWT Constants.
 */
final class JwtConstants {
    static final String BRALEDEX_CLAIMS = "braledex";
    static final String AM_SIGNATURE = "sig";

    private JwtConstants() {
    }
}
