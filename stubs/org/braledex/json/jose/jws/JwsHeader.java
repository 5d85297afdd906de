// Stand-in for the outside JOSE library's JWS header.
package org.braledex.json.jose.jws;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The header of a JWS.
 */
public class JwsHeader {

    private final Map<String, Object> parameters = new LinkedHashMap<>();

    /**
     * @param parameters the header parameters; alg may be a {@link JwsAlgorithm} or its name
     */
    public JwsHeader(Map<String, Object> parameters) {
        parameters.forEach((name, value) ->
                this.parameters.put(name, value instanceof JwsAlgorithm ? value.toString() : value));
    }

    /**
     * @return the alg header, or null when it is none of the known algorithms
     */
    public JwsAlgorithm getAlgorithm() {
        return JwsAlgorithm.parse((String) parameters.get("alg"));
    }

    /**
     * @return the kid header, or null
     */
    public String getKeyId() {
        return (String) parameters.get("kid");
    }

    /**
     * @return the header parameters as a JSON object
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }
}
