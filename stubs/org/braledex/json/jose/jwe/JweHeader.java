// Stand-in for the outside JOSE library's JWE header, reading nimbus-jose-jwt's.
package org.braledex.json.jose.jwe;

import com.nimbusds.jose.JWEHeader;

/**
 * The header of a JWE.
 */
public class JweHeader {

    private final JWEHeader header;

    /**
     * @param header the header as nimbus-jose-jwt parsed it
     */
    public JweHeader(JWEHeader header) {
        this.header = header;
    }

    /**
     * @return the kid header, or null
     */
    public String getKeyId() {
        return header.getKeyID();
    }

    /**
     * @return the alg header, or null when it is none of the known algorithms
     */
    public JweAlgorithm getAlgorithm() {
        return JweAlgorithm.of(header.getAlgorithm());
    }

    /**
     * @return the enc header, or null when it is none of the known methods
     */
    public EncryptionMethod getEncryptionMethod() {
        return EncryptionMethod.of(header.getEncryptionMethod());
    }
}
