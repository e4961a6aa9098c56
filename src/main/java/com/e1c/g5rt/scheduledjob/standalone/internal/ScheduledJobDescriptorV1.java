/*
 * Holds the state of one scheduled job in final fields: timing instants, the background job,
 * repeat settings for failure and success, counters, schedules, result keeping and the outcome of
 * the last run. It is filled in one step through its constructor and read through plain getters.
 * ScheduledJobDescriptorSerializerV1 turns it into JSON and writes every field except
 * applicationId. equals and hashCode cover all eighteen fields, so two descriptors match only if
 * everything, counters and last error included, matches.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;

import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

public final class ScheduledJobDescriptorV1 {

    private final Instant createdAt;
    private final Instant scheduledFor;
    private final Instant startedAt;
    private final a backgroundJobDescriptor;
    private final d repeatsOnFail;
    private final d repeatsOnSuccess;
    private final PublicationStrategyDto publicationStrategy;
    private final ScheduledJobStatus status;
    private final int failCounter;
    private final int successCounter;
    private final String description;
    /**
     * The constructor fills this with its own HashSet copy, so iteration order is HashSet order,
     * not the caller's order.
     */
    private final Set<b> schedules;
    private final e resultsKeeping;

    private final boolean isSystem;
    private final String lastExecutionError;

    /**
     * When this is null, the serializer omits last-duration.
     */
    @Nullable
    private final Duration lastExecutionDuration;

    private final j id;

    /**
     * The serializer does not write this field, yet it takes part in equals and hashCode.
     */
    @Nullable
    private final G5ApplicationId applicationId;

    /**
     * Only schedules must be non-null here, because it is copied; every other argument is stored
     * unchecked. The serializer, however, needs id, createdAt, scheduledFor, status,
     * publicationStrategy and schedules to be non-null.
     */
    public ScheduledJobDescriptorV1(
            j id,
            @Nullable G5ApplicationId applicationId,
            Instant createdAt,
            Instant scheduledFor,
            @Nullable Instant startedAt,
            a backgroundJobDescriptor,
            d repeatsOnFail,
            d repeatsOnSuccess,
            PublicationStrategyDto publicationStrategy,
            ScheduledJobStatus status,
            int failCounter,
            int successCounter,
            String description,
            Set<b> schedules,
            e resultsKeeping,
            boolean isSystem,
            String lastExecutionError,

            @Nullable
            Duration lastExecutionDuration) {
        this.id = id;
        this.applicationId = applicationId;
        this.createdAt = createdAt;
        this.scheduledFor = scheduledFor;
        this.startedAt = startedAt;
        this.backgroundJobDescriptor = backgroundJobDescriptor;
        this.repeatsOnFail = repeatsOnFail;
        this.repeatsOnSuccess = repeatsOnSuccess;
        this.publicationStrategy = publicationStrategy;
        this.status = status;
        this.failCounter = failCounter;

        this.description = description;
        // The copy keeps later changes to the caller's set out of this descriptor, but the
        // elements themselves are shared.
        this.schedules = new HashSet<>(schedules);
        this.successCounter = successCounter;
        this.resultsKeeping = resultsKeeping;

        this.isSystem = isSystem;
        this.lastExecutionError = lastExecutionError;
        this.lastExecutionDuration = lastExecutionDuration;
    }

    public d getRepeatsOnFail() {
        return repeatsOnFail;
    }

    public d getRepeatsOnSuccess() {
        return repeatsOnSuccess;
    }

    public a getBackgroundJobDescriptor() {
        return backgroundJobDescriptor;
    }

    public ScheduledJobStatus getStatus() {
        return status;
    }

    public j getId() {
        return id;
    }

    public int getFailCounter() {
        return failCounter;
    }

    public int getSuccessCounter() {
        return successCounter;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public Instant getScheduledFor() {
        return scheduledFor;
    }

    @Nullable
    public G5ApplicationId getApplicationId() {
        return applicationId;
    }
    @Nullable
    public Instant getStartedAt() {
        return startedAt;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the field itself, not a copy. Callers must not change it, since schedules take part
     * in equals and hashCode.
     */
    public Set<b> getSchedules() {
        return schedules;
    }

    public PublicationStrategyDto getPublicationStrategy() {
        return publicationStrategy;
    }

    public e getResultsKeeping() {
        return resultsKeeping;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public String getLastExecutionError() {
        return lastExecutionError;
    }

    @Nullable
    public Duration getLastExecutionDuration() {
        return lastExecutionDuration;
    }

    /**
     * Set equality ignores order, so the same schedules in any order compare equal. Guava's
     * Objects.equal treats two nulls as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScheduledJobDescriptorV1 that = (ScheduledJobDescriptorV1) o;
        return failCounter == that.failCounter
               && successCounter == that.successCounter
               && isSystem == that.isSystem
               && com.google.common.base.Objects.equal(
                       createdAt, that.createdAt)
               && com.google.common.base.Objects.equal(
                       scheduledFor, that.scheduledFor)
               && com.google.common.base.Objects.equal(
                       startedAt, that.startedAt)
               && com.google.common.base.Objects.equal(
                       backgroundJobDescriptor, that.backgroundJobDescriptor)
               && com.google.common.base.Objects.equal(
                       repeatsOnFail, that.repeatsOnFail)
               && com.google.common.base.Objects.equal(
                       repeatsOnSuccess, that.repeatsOnSuccess)
               && publicationStrategy == that.publicationStrategy
               && status == that.status
               && com.google.common.base.Objects.equal(description, that.description)
               && com.google.common.base.Objects.equal(
                       schedules, that.schedules)
               && com.google.common.base.Objects.equal(
                       resultsKeeping, that.resultsKeeping)
               && com.google.common.base.Objects.equal(lastExecutionError, that.lastExecutionError)
               && com.google.common.base.Objects.equal(lastExecutionDuration, that.lastExecutionDuration)
               && com.google.common.base.Objects.equal(id, that.id)
               && com.google.common.base.Objects.equal(
                       applicationId, that.applicationId);
    }

    /**
     * Hashes the same eighteen fields that equals compares, which keeps the two consistent. The
     * primitives are boxed for the varargs call.
     */
    @Override
    public int hashCode() {
        return com.google.common.base.Objects.hashCode(
                createdAt,
                scheduledFor,
                startedAt,
                backgroundJobDescriptor,
                repeatsOnFail,
                repeatsOnSuccess,
                publicationStrategy,
                status,
                failCounter,
                successCounter,
                description,
                schedules,
                resultsKeeping,
                isSystem,
                lastExecutionError,
                lastExecutionDuration,
                id,
                applicationId);
    }

    /**
     * Prints failCounter under the label retry and leaves all other fields except id and the
     * background job out.
     */
    @Override
    public String toString() {
        return String.format("id=%s retry=%d, backgroundJobDescriptor=%s",
                this.id,
                this.failCounter,
                this.backgroundJobDescriptor);
    }

}
