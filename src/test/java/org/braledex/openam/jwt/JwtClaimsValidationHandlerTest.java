/*
 * Checks that validation accepts a fresh claims set. It also checks that breaking one claim at a
 * time raises IllegalArgumentException with that rule's exact message. Every case starts from the
 * shared valid claims (issuer "issuer", audience "audience", exp ten minutes ahead) and overwrites
 * a single claim.
 */
package org.braledex.openam.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.junit.jupiter.api.Test;

class JwtClaimsValidationHandlerTest {

    private static final long MINUTE = 60L;

    @Test
    void validClaimsPass() {
        validate(JwtSigningHandlerTest.claims());
    }

    @Test
    void eachRuleRejectsWithItsOwnMessage() {
        assertRejected("Invalid JWT issuer", "iss", "other");
        // A list of audiences, none of which is accepted.
        assertRejected("Invalid JWT audience", "aud", List.of("other", "more"));
        // All times are in seconds. The cases are: exp six minutes in the past, exp 31 minutes
        // ahead, nbf six minutes ahead, and iat 31 minutes in the past.
        assertRejected("JWT is expired", "exp", now() - 6 * MINUTE);
        assertRejected("JWT expiration time is unreasonable.", "exp", now() + 31 * MINUTE);
        assertRejected("Jwt is not supposed to be used before the 'nbf' time.", "nbf", now() + 6 * MINUTE);
        assertRejected("Jwt issue time not reasonable.", "iat", now() - 31 * MINUTE);
    }

    private static void assertRejected(String message, String claim, Object value) {
        JwtClaimsSet claims = JwtSigningHandlerTest.claims();
        claims.put(claim, value);
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> validate(claims)).getMessage());
    }

    private static void validate(JwtClaimsSet claims) {
        // The options build their exceptions with IllegalArgumentException::new, so the exception
        // that assertThrows sees carries the rule's own message.
        new JwtClaimsValidationHandler<>(JwtClaimsValidationOptions.options(IllegalArgumentException::new)
                .setIssuer("issuer").setAcceptedAudiences(List.of("audience")), claims).validateClaims();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
