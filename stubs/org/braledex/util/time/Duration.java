// Stand-in for the outside utility library's time duration, which no registry serves.
package org.braledex.util.time;

import java.util.concurrent.TimeUnit;

/**
 * A length of time.
 */
public final class Duration {

    private final long length;
    private final TimeUnit unit;

    private Duration(long length, TimeUnit unit) {
        this.length = length;
        this.unit = unit;
    }

    /**
     * @param length the length
     * @param unit its unit
     * @return the duration
     */
    public static Duration duration(long length, TimeUnit unit) {
        return new Duration(length, unit);
    }

    /**
     * @param target the unit to convert to
     * @return the length in that unit
     */
    public long to(TimeUnit target) {
        return target.convert(length, unit);
    }
}
