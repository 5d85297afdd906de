// Stand-in for the outside JOSE library's JSON helpers; JSON is written by nimbus-jose-jwt.
package org.braledex.json.jose.utils;

import com.nimbusds.jose.util.JSONObjectUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * JSON and text helpers of the JOSE classes.
 */
public final class Utils {

    /** The character set of JSON text. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private Utils() {
    }

    /**
     * @param object a JSON object
     * @return its JSON text, members in the object's own order, so the same object always gives the same text
     */
    public static String writeJsonObject(Map<String, ?> object) {
        return JSONObjectUtils.toJSONString(object);
    }
}
