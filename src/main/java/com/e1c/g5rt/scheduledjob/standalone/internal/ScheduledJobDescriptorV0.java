/*
 * Holds one scheduled job as a final-field value that Jackson reads and writes directly through
 * annotations, with a Builder for creating or copying instances in code. On read, the private
 * @JsonCreator constructor takes the id from Jackson's injectable values rather than the JSON, and
 * unknown properties are skipped. On write, each @JsonGetter names its key and the id is left out.
 * getDelay turns scheduledFor into a wait in whole seconds relative to a given time. equals and
 * hashCode cover all ten fields, while toString shows four.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5rt.utils.common.G5Preconditions.checkArgumentNotNull;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.e1c.g5rt.utils.common.time.TimeService;
import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ScheduledJobDescriptorV0 {
    /**
     * Used by both the creator parameter and the getter, so category is read and written under the
     * same key.
     */
    public static final String CATEGORY_PROPERTY = "category";

    /**
     * The id is never part of the JSON. It comes from injection when reading, or from the Builder.
     */
    private final j id;
    private final Instant createdAt;
    private final Instant scheduledFor;
    private final Instant startedAt;
    private final String category;
    private final b backgroundJobDescriptor;
    private final d retryStrategy;
    private final PublicationStrategyDto publicationStrategy;
    private final ScheduledJobStatus status;
    private final int retry;

    public static Builder createBuilder(j id, b backgroundJobDescriptor) {
        return new Builder(id, backgroundJobDescriptor);
    }

    /**
     * Private, so instances come only from Jackson or Builder.build. This path does no null
     * checks: with default Jackson settings, a missing created-at or scheduled-for arrives as null
     * and a missing retry as 0.
     */
    @JsonCreator
    private ScheduledJobDescriptorV0(@JacksonInject j id,
            @JsonProperty("created-at") Instant createdAt,
            @JsonProperty("scheduled-for") Instant scheduledFor,
            @JsonProperty("started-at") @Nullable Instant startedAt,
            @JsonProperty(CATEGORY_PROPERTY) @Nullable String category,
            @JsonProperty("background-job") b backgroundJobDescriptor,
            @JsonProperty("retry-strategy") d retryStrategy,
            @JsonProperty("publication-strategy") PublicationStrategyDto publicationStrategy,
            @JsonProperty("status") ScheduledJobStatus status,
            @JsonProperty("retry") int retry) {
        this.id = id;
        this.createdAt = createdAt;
        this.scheduledFor = scheduledFor;
        this.startedAt = startedAt;
        this.category = category;
        this.backgroundJobDescriptor = backgroundJobDescriptor;
        this.retryStrategy = retryStrategy;
        this.publicationStrategy = publicationStrategy;
        this.status = status;
        this.retry = retry;
    }

    @JsonGetter("retry-strategy")
    public d getRetryStrategy() {
        return retryStrategy;
    }

    @JsonGetter("background-job")
    public b getBackgroundJobDescriptor() {
        return backgroundJobDescriptor;
    }

    @JsonGetter("status")
    public ScheduledJobStatus getStatus() {
        return status;
    }

    /**
     * Excluded from output because the id is injected, not read, when deserializing.
     */
    @JsonIgnore
    public j getId() {
        return id;
    }

    @JsonGetter("retry")
    public int getRetry() {
        return retry;
    }

    @JsonGetter(CATEGORY_PROPERTY)
    public String getCategory() {
        return category;
    }

    @JsonGetter("created-at")
    public Instant getCreatedAt() {
        return createdAt;
    }

    @JsonGetter("scheduled-for")
    public Instant getScheduledFor() {
        return scheduledFor;
    }

    @JsonGetter("started-at")
    public Instant getStartedAt() {
        return startedAt;
    }

    @JsonGetter("publication-strategy")
    public PublicationStrategyDto getPublicationStrategy() {
        return publicationStrategy;
    }

    /**
     * Returns the whole seconds from now until scheduledFor, truncated, so a scheduledFor 90.7
     * seconds after now gives 90. A scheduledFor equal to or before now gives 0, so the result is
     * never negative.
     */
    public long getDelay(Instant now) {
        if (scheduledFor.isAfter(now)) {
            return (long)ChronoUnit.SECONDS.between(now, scheduledFor);
        } else {
            return 0L;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScheduledJobDescriptorV0 that = (ScheduledJobDescriptorV0) o;
        // Enums are compared by identity. hashCode uses the same ten fields, so equal descriptors
        // hash alike.
        return retry == that.retry
               && Objects.equals(id, that.id)
               && Objects.equals(createdAt, that.createdAt)
               && Objects.equals(scheduledFor, that.scheduledFor)
               && Objects.equals(startedAt, that.startedAt)
               && Objects.equals(category, that.category)
               && Objects.equals(backgroundJobDescriptor, that.backgroundJobDescriptor)
               && Objects.equals(retryStrategy, that.retryStrategy)
               && publicationStrategy == that.publicationStrategy
               && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, createdAt, scheduledFor, startedAt, category,
                backgroundJobDescriptor, retryStrategy, publicationStrategy, status, retry);
    }

    @Override
    public String toString() {
        // Only id, retry, category and the background job appear; timestamps, status and the
        // strategies are left out.
        return String.format("id=%s retry=%d, category=%s, backgroundJobDescriptor=%s",
                this.id,
                this.retry,
                this.category,
                this.backgroundJobDescriptor);
    }

    /**
     * Mutable builder. id and backgroundJobDescriptor are fixed when it is constructed, and every
     * other field can be overridden before build.
     */
    public static final class Builder {
        private final j id;

        private final b backgroundJobDescriptor;

        private Instant createdAt;

        private Instant scheduledFor;

        /**
         * These are the defaults after the (id, background job) constructor: no start time, no
         * category, retryStrategy c.at, status PENDING, DISCARD publication and retry 0. The copy
         * constructor overwrites all of them.
         */
        private Instant startedAt = null;

        private String category = null;

        private d retryStrategy = c.at;

        private ScheduledJobStatus status = ScheduledJobStatus.PENDING;

        private PublicationStrategyDto publicationStrategy = PublicationStrategyDto.DISCARD;

        private int retry = 0;

        /**
         * Copies all ten fields, including id, so calling build() with no other calls yields a
         * descriptor equal to the source.
         */
        public Builder(ScheduledJobDescriptorV0 descriptor) {
            checkArgumentNotNull(descriptor);

            this.id = descriptor.id;
            this.backgroundJobDescriptor = descriptor.backgroundJobDescriptor;
            this.createdAt = descriptor.createdAt;
            this.scheduledFor = descriptor.scheduledFor;
            this.startedAt = descriptor.startedAt;
            this.category = descriptor.category;
            this.retryStrategy = descriptor.retryStrategy;
            this.status = descriptor.status;
            this.publicationStrategy = descriptor.publicationStrategy;
            this.retry = descriptor.retry;
        }

        public Builder(j id, b backgroundJobDescriptor) {
            checkArgumentNotNull(id);
            checkArgumentNotNull(backgroundJobDescriptor);

            this.id = id;
            // The clock is read once, so createdAt and scheduledFor start identical and getDelay
            // returns 0 until scheduledFor is moved later.
            final Instant now = TimeService.systemDefaultTimeZone().now();
            this.createdAt = now;
            this.scheduledFor = now;
            this.backgroundJobDescriptor = backgroundJobDescriptor;
        }

        /**
         * createdAt, scheduledFor and retryStrategy go through checkArgumentNotNull. startedAt,
         * category, status and publicationStrategy are stored exactly as passed, null included.
         */
        public Builder createdAt(Instant createdAt) {
            checkArgumentNotNull(createdAt);

            this.createdAt = createdAt;
            return this;
        }

        public Builder scheduledFor(Instant scheduledFor) {
            checkArgumentNotNull(scheduledFor);

            this.scheduledFor = scheduledFor;
            return this;
        }

        public Builder startedAt(@Nullable Instant startedAt) {
            this.startedAt = startedAt;
            return this;
        }

        public Builder withCategory(@Nullable String category) {
            this.category = category;
            return this;
        }

        public Builder withStatus(ScheduledJobStatus status) {
            this.status = status;
            return this;
        }

        public Builder withRetryStrategy(d retryStrategy) {
            checkArgumentNotNull(retryStrategy);

            this.retryStrategy = retryStrategy;
            return this;
        }

        /**
         * There is no range check, so negative values are kept as given.
         */
        public Builder withRetry(int retry) {
            this.retry = retry;
            return this;
        }

        public Builder withPublicationStrategy(PublicationStrategyDto PublicationStrategyDto) {
            this.publicationStrategy =PublicationStrategyDto;
            return this;
        }

        /**
         * Each call creates a new descriptor from the builder's current values, so one builder can
         * produce several descriptors.
         */
        public ScheduledJobDescriptorV0 build() {
            return new ScheduledJobDescriptorV0(
                    this.id, this.createdAt, this.scheduledFor, this.startedAt, this.category,
                    this.backgroundJobDescriptor, this.retryStrategy, this.publicationStrategy,
                    this.status, this.retry);
        }
    }
}
