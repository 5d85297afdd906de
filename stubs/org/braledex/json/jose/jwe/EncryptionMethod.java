// Stand-in for the outside JOSE library's JWE content encryption methods, backed by nimbus-jose-jwt's.
package org.braledex.json.jose.jwe;

/**
 * The JWE content encryption methods.
 */
public enum EncryptionMethod {
    /** AES GCM with a 128-bit key. */
    A128GCM(com.nimbusds.jose.EncryptionMethod.A128GCM),
    /** AES GCM with a 256-bit key. */
    A256GCM(com.nimbusds.jose.EncryptionMethod.A256GCM);

    private final com.nimbusds.jose.EncryptionMethod joseMethod;

    EncryptionMethod(com.nimbusds.jose.EncryptionMethod joseMethod) {
        this.joseMethod = joseMethod;
    }

    /**
     * @return the same method in nimbus-jose-jwt
     */
    public com.nimbusds.jose.EncryptionMethod getJoseMethod() {
        return joseMethod;
    }

    /**
     * @param joseMethod a method in nimbus-jose-jwt
     * @return the same method here, or null when it is none of these
     */
    public static EncryptionMethod of(com.nimbusds.jose.EncryptionMethod joseMethod) {
        for (EncryptionMethod method : values()) {
            if (method.joseMethod.equals(joseMethod)) {
                return method;
            }
        }
        return null;
    }
}
