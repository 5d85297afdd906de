package org.braledex.openam.jwt;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * Simple class for holding options for validating JWT claims.
 * @param <E> Exception extension class.
 */
public class JwtClaimsValidationOptions<E extends Exception> {
    /**
     * Issuer and accepted audiences start null and must be set before validation, because the
     * handler dereferences both.
     */
    private String issuer;
    private List<String> acceptedAudiences;
    private Function<String, E> exceptionCreator;
    /**
     * The same limit bounds both how far ahead exp may be and how long ago iat may be.
     */
    private Duration unreasonableLifetimeLimit = Duration.duration(30L, TimeUnit.MINUTES);

    /**
     * Constructor.
     *
     * @param exceptionCreator Fn for creating an exception from a message.
     */
    public JwtClaimsValidationOptions(Function<String, E> exceptionCreator) {
        this.exceptionCreator = exceptionCreator;
    }

    /**
     * Static factory so options can be built in one fluent chain.
     */
    public static <E extends Exception> JwtClaimsValidationOptions<E> options(Function<String, E> exceptionCreator) {
        return new JwtClaimsValidationOptions<>(exceptionCreator);
    }

    public String getIssuer() {
        return issuer;
    }

    public JwtClaimsValidationOptions<E> setIssuer(String issuer) {
        this.issuer = issuer;
        return this;
    }

    public List<String> getAcceptedAudiences() {
        return acceptedAudiences;
    }

    public JwtClaimsValidationOptions<E> setAcceptedAudiences(List<String> acceptedAudiences) {
        this.acceptedAudiences = acceptedAudiences;
        return this;
    }

    public Function<String, E> getExceptionCreator() {
        return exceptionCreator;
    }

    public Duration getUnreasonableLifetimeLimit() {
        return unreasonableLifetimeLimit;
    }

    /**
     * Sets the unreasonable lifetime of the JWT. JWTs that have been issued longer ago or expire further into
     * the future than this limit are invalid.
     *
     * The default is 30 minutes.
     *
     * @param unreasonableLifetimeLimit Set the unreasonable lifetime limit.
     * @return this object allowing building continuation with other setters.
     */
    public JwtClaimsValidationOptions<E> setUnreasonableLifetimeLimit(Duration unreasonableLifetimeLimit) {
        // Null is refused so the handler can always convert the limit to milliseconds.
        this.unreasonableLifetimeLimit = Reject.checkNotNull(unreasonableLifetimeLimit);
        return this;
    }
}
