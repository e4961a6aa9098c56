// Stand-in for the host platform's class: the older (V0) retry strategy of a job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.retry;

import java.util.Objects;

import org.threeten.bp.Duration;

/**
 * Retries of a failed job as the first storage version kept them: at most {@code maxRetries}
 * retries, each {@code delay} after the failure.
 */
public final class d {

    private final int maxRetries;
    private final Duration delay;

    public d(int maxRetries, Duration delay) {
        this.maxRetries = maxRetries;
        this.delay = delay;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public Duration getDelay() {
        return delay;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof d && maxRetries == ((d) o).maxRetries && delay.equals(((d) o).delay);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxRetries, delay);
    }

    @Override
    public String toString() {
        return "retry " + maxRetries + " times after " + delay;
    }
}
