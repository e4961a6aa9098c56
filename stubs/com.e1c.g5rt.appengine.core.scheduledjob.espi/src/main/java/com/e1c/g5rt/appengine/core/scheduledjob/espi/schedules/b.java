// Stand-in for the host platform's class: a periodic schedule of a job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Objects;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * A periodic schedule: starts at {@code begin}, then every {@code period}, up to and including
 * {@code end} when there is one.
 */
public final class b {

    private static final BigInteger NANOS_PER_SECOND = BigInteger.valueOf(1_000_000_000L);

    private final Instant begin;
    private final Duration period;
    private final Instant end;

    /**
     * @param end the last instant a start may fall on; null for a schedule that never ends
     */
    public b(Instant begin, Duration period, Instant end) {
        this.begin = begin;
        this.period = period;
        this.end = end;
    }

    public Instant getBegin() {
        return begin;
    }

    public Duration getPeriod() {
        return period;
    }

    /**
     * The last instant a start may fall on, or null when the schedule never ends.
     */
    public Instant getEnd() {
        return end;
    }

    /**
     * The earliest start after {@code now} over the schedules, or null when there is none (no
     * schedules, or every one has ended). With {@code isRecover}, a start that fell after
     * {@code lastStarted} and up to {@code now} was missed, and the job is due at {@code now}.
     */
    public static Instant a(Instant now, Instant lastStarted, Collection<b> schedules,
            boolean isRecover) {
        Instant earliest = null;
        for (b schedule : schedules) {
            if (isRecover && lastStarted != null) {
                Instant missed = schedule.lastStartUpTo(now);
                if (missed != null && missed.isAfter(lastStarted)) {
                    return now;
                }
            }
            Instant next = schedule.nextStartAfter(now);
            if (next != null && (earliest == null || next.isBefore(earliest))) {
                earliest = next;
            }
        }
        return earliest;
    }

    /**
     * The first start strictly after {@code now}, or null when the schedule has ended by then.
     */
    public Instant nextStartAfter(Instant now) {
        Instant next = now.isBefore(begin) ? begin : start(periodsUpTo(now).add(BigInteger.ONE));
        return end != null && next.isAfter(end) ? null : next;
    }

    /**
     * The last start at or before {@code now}, or null when none has come yet.
     */
    public Instant lastStartUpTo(Instant now) {
        Instant upTo = end != null && end.isBefore(now) ? end : now;
        return upTo.isBefore(begin) ? null : start(periodsUpTo(upTo));
    }

    /**
     * The number of whole periods from begin to the instant, which is not before begin.
     */
    private BigInteger periodsUpTo(Instant instant) {
        return nanos(Duration.between(begin, instant)).divide(nanos(period));
    }

    private Instant start(BigInteger periods) {
        BigInteger[] secondsAndNanos = nanos(period).multiply(periods).divideAndRemainder(NANOS_PER_SECOND);
        return begin.plusSeconds(secondsAndNanos[0].longValueExact())
                .plusNanos(secondsAndNanos[1].longValue());
    }

    private static BigInteger nanos(Duration duration) {
        return BigInteger.valueOf(duration.getSeconds()).multiply(NANOS_PER_SECOND)
                .add(BigInteger.valueOf(duration.getNano()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof b)) {
            return false;
        }
        b other = (b) o;
        return begin.equals(other.begin) && period.equals(other.period) && Objects.equals(end, other.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(begin, period, end);
    }

    @Override
    public String toString() {
        return "every " + period + " from " + begin + (end == null ? "" : " until " + end);
    }
}
