// Stand-in for the host platform's class: how long the results of a job are kept.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping;

import java.util.Objects;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * How long the results of a job are kept: a period after the run completes, or forever.
 */
public final class e {

    private final Duration period;

    /**
     * @param period how long a result is kept after it completes; null keeps it forever
     */
    public e(Duration period) {
        this.period = period;
    }

    /**
     * How long a result is kept; null means forever.
     */
    public Duration getPeriod() {
        return period;
    }

    /**
     * The instant until which a result completed at {@code now} is kept, or null to keep it
     * forever.
     */
    public Instant d(Instant now) {
        return period == null ? null : now.plus(period);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof e && Objects.equals(period, ((e) o).period);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(period);
    }

    @Override
    public String toString() {
        return period == null ? "keep forever" : "keep " + period;
    }
}
