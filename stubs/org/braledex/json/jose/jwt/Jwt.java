// Stand-in for the outside JOSE library's JWT.
package org.braledex.json.jose.jwt;

/**
 * A JSON Web Token.
 */
public interface Jwt {

    /**
     * @return the compact serialisation of the token
     */
    String build();
}
