// Stand-in for the host platform's class: how a job repeats after a run.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;

import java.util.Objects;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Repeats of a job after a run (after a failure or after a success): at most {@code maxCount}
 * repeats in a row, each {@code interval} after the run before it.
 */
public final class d {

    private final int maxCount;
    private final Duration interval;

    public d(int maxCount, Duration interval) {
        this.maxCount = maxCount;
        this.interval = interval;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public Duration getInterval() {
        return interval;
    }

    /**
     * The start time of repeat number {@code count} after a run that ended at {@code now}, or null
     * when that repeat is beyond the allowed number.
     */
    public Instant a(Instant now, int count) {
        return count <= maxCount ? now.plus(interval) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof d && maxCount == ((d) o).maxCount && interval.equals(((d) o).interval);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxCount, interval);
    }

    @Override
    public String toString() {
        return "repeat " + maxCount + " times every " + interval;
    }
}
