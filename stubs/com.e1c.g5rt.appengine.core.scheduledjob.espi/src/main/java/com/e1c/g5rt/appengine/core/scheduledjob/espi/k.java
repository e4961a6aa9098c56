// Stand-in for the host platform's class: the result of one run of a scheduled job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.bytes.ByteString;

import java.util.Objects;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The result of one run of a scheduled job.
 */
public final class k {

    private final Instant startedAt;
    private final Instant completedAt;
    private final j job;
    private final int retry;
    private final ScheduledJobResultStatusDto status;
    private final ByteString result;
    private final String error;
    private final Instant keepTill;
    private final Duration executionDuration;
    private final Duration waitedDuration;
    private final Instant scheduledFor;

    public k(Instant startedAt, Instant completedAt, j job, int retry,
            ScheduledJobResultStatusDto status, ByteString result, String error, Instant keepTill) {
        this(startedAt, completedAt, job, retry, status, result, error, keepTill, null, null, null);
    }

    /**
     * @param startedAt when the run started; null when it never started
     * @param retry the job's fail counter at the run
     * @param result the serialized result of a successful run, or null
     * @param error the error text of a failed run, or null
     * @param keepTill until when the result is kept; null keeps it forever
     * @param executionDuration how long the handler ran, or null
     * @param waitedDuration how long the run waited for a worker, or null
     * @param scheduledFor when the run was due, or null
     */
    public k(Instant startedAt, Instant completedAt, j job, int retry,
            ScheduledJobResultStatusDto status, ByteString result, String error, Instant keepTill,
            Duration executionDuration, Duration waitedDuration, Instant scheduledFor) {
        this.startedAt = startedAt;
        this.completedAt = completedAt;
        this.job = job;
        this.retry = retry;
        this.status = status;
        this.result = result;
        this.error = error;
        this.keepTill = keepTill;
        this.executionDuration = executionDuration;
        this.waitedDuration = waitedDuration;
        this.scheduledFor = scheduledFor;
    }

    /**
     * When the run started, or null.
     */
    public Instant m() {
        return startedAt;
    }

    /**
     * When the run completed.
     */
    public Instant K() {
        return completedAt;
    }

    /**
     * The job's key.
     */
    public j L() {
        return job;
    }

    /**
     * The job's fail counter at the run.
     */
    public int l() {
        return retry;
    }

    public ScheduledJobResultStatusDto M() {
        return status;
    }

    /**
     * The serialized result, or null.
     */
    public ByteString N() {
        return result;
    }

    /**
     * The error text, or null.
     */
    public String O() {
        return error;
    }

    /**
     * Until when the result is kept, or null for forever.
     */
    public Instant P() {
        return keepTill;
    }

    /**
     * How long the handler ran, or null.
     */
    public Duration Q() {
        return executionDuration;
    }

    /**
     * How long the run waited for a worker, or null.
     */
    public Duration R() {
        return waitedDuration;
    }

    /**
     * When the run was due, or null.
     */
    public Instant J() {
        return scheduledFor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof k)) {
            return false;
        }
        k that = (k) o;
        return retry == that.retry && Objects.equals(startedAt, that.startedAt)
                && completedAt.equals(that.completedAt) && job.equals(that.job)
                && status == that.status && Objects.equals(result, that.result)
                && Objects.equals(error, that.error) && Objects.equals(keepTill, that.keepTill)
                && Objects.equals(executionDuration, that.executionDuration)
                && Objects.equals(waitedDuration, that.waitedDuration)
                && Objects.equals(scheduledFor, that.scheduledFor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startedAt, completedAt, job, retry, status, result, error, keepTill,
                executionDuration, waitedDuration, scheduledFor);
    }

    @Override
    public String toString() {
        return "result of " + job + ": " + status + " at " + completedAt
                + (error == null ? "" : ", error: " + error)
                + (result == null ? "" : ", " + result);
    }
}
