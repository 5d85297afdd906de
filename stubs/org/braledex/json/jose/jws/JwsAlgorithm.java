// Stand-in for the outside JOSE library's JWS algorithms.
package org.braledex.json.jose.jws;

/**
 * The JWS algorithms, named in a header as {@link #toString()} gives.
 */
public enum JwsAlgorithm {
    /** No signature: alg none. */
    NONE(JwsAlgorithmType.NONE),
    /** HMAC with SHA-256. */
    HS256(JwsAlgorithmType.HMAC),
    /** RSASSA-PKCS1-v1_5 with SHA-256. */
    RS256(JwsAlgorithmType.RSA);

    private final JwsAlgorithmType algorithmType;

    JwsAlgorithm(JwsAlgorithmType algorithmType) {
        this.algorithmType = algorithmType;
    }

    /**
     * @return the kind of algorithm
     */
    public JwsAlgorithmType getAlgorithmType() {
        return algorithmType;
    }

    /**
     * @param name the alg header value
     * @return the algorithm of that name, or null when it is not one of these
     */
    public static JwsAlgorithm parse(String name) {
        for (JwsAlgorithm algorithm : values()) {
            if (algorithm.toString().equals(name)) {
                return algorithm;
            }
        }
        return null;
    }

    /**
     * @return the alg header value
     */
    @Override
    public String toString() {
        return this == NONE ? "none" : name();
    }
}
