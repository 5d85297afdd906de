/*
 * Wraps one UTC system clock, so callers read either milliseconds or the Clock itself from the
 * same instance.
 */
package org.braledex.openam.utils;

import java.time.Clock;

/**
 * The one source of the current time, so that every time check reads the same clock.
 */
public final class Time {

    /**
     * UTC only sets the zone; millis() gives the same value for any zone.
     */
    private static final Clock CLOCK = Clock.systemUTC();

    /**
     * Holder of static methods only; never instantiated.
     */
    private Time() {
    }

    /**
     * @return the current time in milliseconds since the epoch, read from {@link #getClock()}
     */
    public static long currentTimeMillis() {
        return CLOCK.millis();
    }

    /**
     * @return the system clock in UTC
     */
    public static Clock getClock() {
        return CLOCK;
    }
}
