// Stand-in for the host platform's class: the description of a scheduled job as services return it.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The state and settings of a scheduled job.
 */
public final class f {

    private final j id;
    private final ScheduledJobStatusDto status;
    private final int retry;
    private final Instant startedAt;
    private final Instant scheduledFor;
    private final Set<b> schedules;
    private final com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeatsOnSuccess;
    private final com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeatsOnFail;
    private final String description;
    private final boolean isSystem;
    private final String lastExecutionError;
    private final Duration lastExecutionDuration;
    private final int successCounter;
    private final int failCounter;
    private final e resultsKeeping;
    private final o startConditionsOnMobileDevices;

    public f(j id, ScheduledJobStatusDto status, int retry, Instant startedAt, Instant scheduledFor,
            Set<b> schedules,
            com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeatsOnSuccess,
            com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeatsOnFail,
            String description, boolean isSystem, String lastExecutionError,
            Duration lastExecutionDuration, int successCounter, int failCounter,
            e resultsKeeping, o startConditionsOnMobileDevices) {
        this.id = id;
        this.status = status;
        this.retry = retry;
        this.startedAt = startedAt;
        this.scheduledFor = scheduledFor;
        this.schedules = Collections.unmodifiableSet(new HashSet<>(schedules));
        this.repeatsOnSuccess = repeatsOnSuccess;
        this.repeatsOnFail = repeatsOnFail;
        this.description = description;
        this.isSystem = isSystem;
        this.lastExecutionError = lastExecutionError;
        this.lastExecutionDuration = lastExecutionDuration;
        this.successCounter = successCounter;
        this.failCounter = failCounter;
        this.resultsKeeping = resultsKeeping;
        this.startConditionsOnMobileDevices = startConditionsOnMobileDevices;
    }

    public j getId() {
        return id;
    }

    public ScheduledJobStatusDto getStatus() {
        return status;
    }

    /**
     * The number of failed runs in a row, as the retry count.
     */
    public int getRetry() {
        return retry;
    }

    /**
     * When the last run started, or null.
     */
    public Instant getStartedAt() {
        return startedAt;
    }

    /**
     * When the next run is due, or null.
     */
    public Instant getScheduledFor() {
        return scheduledFor;
    }

    public Set<b> getSchedules() {
        return schedules;
    }

    public com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d getRepeatsOnSuccess() {
        return repeatsOnSuccess;
    }

    public com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d getRepeatsOnFail() {
        return repeatsOnFail;
    }

    public String getDescription() {
        return description;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public String getLastExecutionError() {
        return lastExecutionError;
    }

    public Duration getLastExecutionDuration() {
        return lastExecutionDuration;
    }

    public int getSuccessCounter() {
        return successCounter;
    }

    public int getFailCounter() {
        return failCounter;
    }

    public e getResultsKeeping() {
        return resultsKeeping;
    }

    public o getStartConditionsOnMobileDevices() {
        return startConditionsOnMobileDevices;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof f)) {
            return false;
        }
        f that = (f) o;
        return retry == that.retry && isSystem == that.isSystem
                && successCounter == that.successCounter && failCounter == that.failCounter
                && id.equals(that.id) && status == that.status
                && Objects.equals(startedAt, that.startedAt)
                && Objects.equals(scheduledFor, that.scheduledFor)
                && schedules.equals(that.schedules)
                && Objects.equals(repeatsOnSuccess, that.repeatsOnSuccess)
                && Objects.equals(repeatsOnFail, that.repeatsOnFail)
                && Objects.equals(description, that.description)
                && Objects.equals(lastExecutionError, that.lastExecutionError)
                && Objects.equals(lastExecutionDuration, that.lastExecutionDuration)
                && Objects.equals(resultsKeeping, that.resultsKeeping)
                && Objects.equals(startConditionsOnMobileDevices, that.startConditionsOnMobileDevices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, status, retry, startedAt, scheduledFor, schedules,
                repeatsOnSuccess, repeatsOnFail, description, isSystem, lastExecutionError,
                lastExecutionDuration, successCounter, failCounter, resultsKeeping,
                startConditionsOnMobileDevices);
    }

    @Override
    public String toString() {
        return "job " + id + ": " + status + ", scheduled for " + scheduledFor + ", started at "
                + startedAt + ", successes " + successCounter + ", failures " + failCounter
                + (lastExecutionError == null || lastExecutionError.isEmpty()
                        ? "" : ", last error: " + lastExecutionError);
    }
}
