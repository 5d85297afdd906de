package org.braledex.openam.jwt;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.utils.Time;
import org.braledex.util.time.Duration;

/**
 * Checks a claims set against the options, in order: issuer, audience, expiry, then issue time.
 * The first failing check throws an exception made by the options' exception creator.
 */
public class JwtClaimsValidationHandler<E extends Exception> {

    /**
     * Tolerance allowed for clock skew when comparing the token times with the current time.
     */
    private static final Duration SKEW_ALLOWANCE = Duration.duration(5L, TimeUnit.MINUTES);

    private JwtClaimsValidationOptions<E> options;
    private JwtClaimsSet claimsSet;

    /**
     * Constructor.
     * @param jwtClaimsValidationOptions validation options
     * @param claimsSet this claims set to validate
     */
    public JwtClaimsValidationHandler(
            JwtClaimsValidationOptions<E> jwtClaimsValidationOptions, JwtClaimsSet claimsSet) {
        this.options = jwtClaimsValidationOptions;
        this.claimsSet = claimsSet;
    }

    /**
     * Validate the issuer, audiences, expiry time and issue time of this claims set.
     * @throws E If validation fails.
     */
    public void validateClaims() throws E {
        // Order matters only for which message is reported when several claims are invalid.
        validateIssuer();
        validateAudience();
        validateExpirationTime();
        validateIssueTime();
    }

    private void validateIssuer() throws E {
        // The configured issuer must be set, since equals is called on it. A claims set with no
        // issuer never matches.
        if (!options.getIssuer().equals(claimsSet.getIssuer())) {
            throw options.getExceptionCreator().apply("Invalid JWT issuer");
        }
    }

    private void validateAudience() throws E {
        // A missing aud claim counts as an empty list, so it always fails. At least one accepted
        // audience must appear; an empty accepted list rejects every token.
        List<String> audience = Optional.ofNullable(claimsSet.getAudience()).orElse(Collections.<String>emptyList());
        if (options.getAcceptedAudiences().stream().noneMatch(audience::contains)) {
            throw options.getExceptionCreator().apply("Invalid JWT audience");
        }
    }

    private void validateExpirationTime() throws E {
        if (isExpired()) {
            throw options.getExceptionCreator().apply("JWT is expired");
        }
        if (isExpiryUnreasonable()) {
            throw options.getExceptionCreator().apply("JWT expiration time is unreasonable.");
        }
    }

    private boolean isExpired() {
        // Skew applies in the token's favour: an exp of 12:00 is still accepted until 12:05.
        return claimsSet.getExpirationTime().getTime() <=
                (Time.currentTimeMillis() - SKEW_ALLOWANCE.to(TimeUnit.MILLISECONDS));
    }

    private boolean isExpiryUnreasonable() {
        Duration limit = options.getUnreasonableLifetimeLimit();
        Instant now = Time.getClock().instant();
        // No skew is applied here. With the default 30 minute limit, an exp 31 minutes ahead is
        // rejected.
        long timeToExpiry = ChronoUnit.MILLIS.between(now, claimsSet.getExpirationTime().toInstant());
        return timeToExpiry > limit.to(TimeUnit.MILLISECONDS);
    }

    private void validateIssueTime() throws E {
        if (isNowBeforeNbf()) {
            throw options.getExceptionCreator().apply("Jwt is not supposed to be used before the 'nbf' time.");
        }
        if (isIssuedAtUnreasonable()) {
            throw options.getExceptionCreator().apply("Jwt issue time not reasonable.");
        }
    }

    /**
     * Rejects only when nbf is more than five minutes ahead; an nbf 4 minutes in the future
     * passes.
     */
    private boolean isNowBeforeNbf() {
        //The nbf claim is optional, so check it is present.
        boolean present = claimsSet.get("nbf").getObject() != null;
        //The nbf time could be on or after the current time. Check it's after the current time.
        return present && Time.currentTimeMillis() + SKEW_ALLOWANCE.to(TimeUnit.MILLISECONDS) <
                claimsSet.getNotBeforeTime().getTime();
    }

    private boolean isIssuedAtUnreasonable() {
        if (claimsSet.getIssuedAtTime() == null) {
            //The iat claim is optional.
            return false;
        }
        Duration limit = options.getUnreasonableLifetimeLimit();
        Instant now = Time.getClock().instant();
        long timeSinceIssue = ChronoUnit.MILLIS.between(claimsSet.getIssuedAtTime().toInstant(), now);
        // Rejects an iat more than five minutes in the future, or older than the limit. With the
        // default limit, an iat 31 minutes ago fails.
        return timeSinceIssue < -SKEW_ALLOWANCE.to(TimeUnit.MILLISECONDS) ||
                timeSinceIssue > limit.to(TimeUnit.MILLISECONDS);
    }
}
