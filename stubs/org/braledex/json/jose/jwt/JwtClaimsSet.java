// Stand-in for the outside JOSE library's claims set; JSON is parsed and written by nimbus-jose-jwt.
package org.braledex.json.jose.jwt;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.exceptions.InvalidJwtException;
import org.braledex.json.jose.utils.Utils;

/**
 * The claims of a JWT, held as a JSON object; times are NumericDate seconds.
 */
public class JwtClaimsSet {

    private final Map<String, Object> claims;

    /**
     * @param claims the claims, as a JSON object that keeps its members in order; it is used, not copied
     */
    public JwtClaimsSet(Map<String, Object> claims) {
        this.claims = claims;
    }

    /**
     * @param name the claim name
     * @return the live value of the claim, wrapping null where there is none
     */
    public JsonValue get(String name) {
        return JsonValue.json(claims.get(name));
    }

    /**
     * @param name the claim name
     * @param value its value
     */
    public void put(String name, Object value) {
        claims.put(name, value);
    }

    /**
     * @return the iss claim
     */
    public String getIssuer() {
        return (String) claims.get("iss");
    }

    /**
     * @return the aud claim as a list, whether a string or an array; null where there is none
     */
    @SuppressWarnings("unchecked")
    public List<String> getAudience() {
        Object audience = claims.get("aud");
        return audience instanceof String ? List.of((String) audience) : (List<String>) audience;
    }

    /**
     * @return the exp claim, or null
     */
    public Date getExpirationTime() {
        return getDate("exp");
    }

    /**
     * @return the nbf claim, or null
     */
    public Date getNotBeforeTime() {
        return getDate("nbf");
    }

    /**
     * @return the iat claim, or null
     */
    public Date getIssuedAtTime() {
        return getDate("iat");
    }

    /**
     * @return a deep copy of the claims, which may be changed without changing this claims set
     */
    public JsonValue toJsonValue() {
        try {
            return JsonValue.json(JSONObjectUtils.parse(Utils.writeJsonObject(claims)));
        } catch (ParseException e) {
            throw new InvalidJwtException("Claims are not a JSON object", e);
        }
    }

    private Date getDate(String name) {
        Number seconds = (Number) claims.get(name);
        return seconds == null ? null : new Date(seconds.longValue() * 1000L);
    }
}
