// Stand-in for the host platform's class: a request to publish a scheduled job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * A request to publish a scheduled job. A job with no schedules runs once, {@link #A()} after
 * {@link #z()}. Built with {@link #builder(j, a)}.
 */
public final class h {

    private final j id;
    private final Instant createdAt;
    private final a backgroundJob;
    private final d repeatsOnFail;
    private final d repeatsOnSuccess;
    private final PublicationStrategyDto publicationStrategy;
    private final String description;
    private final Set<b> schedules;
    private final o startConditionsOnMobileDevices;
    private final e resultsKeeping;
    private final String onLastRepeatError;
    private final Duration delay;

    private h(Builder builder) {
        this.id = builder.id;
        this.createdAt = builder.createdAt;
        this.backgroundJob = builder.backgroundJob;
        this.repeatsOnFail = builder.repeatsOnFail;
        this.repeatsOnSuccess = builder.repeatsOnSuccess;
        this.publicationStrategy = builder.publicationStrategy;
        this.description = builder.description;
        this.schedules = Collections.unmodifiableSet(new HashSet<>(builder.schedules));
        this.startConditionsOnMobileDevices = builder.startConditionsOnMobileDevices;
        this.resultsKeeping = builder.resultsKeeping;
        this.onLastRepeatError = builder.onLastRepeatError;
        this.delay = builder.delay;
    }

    /**
     * A request with these defaults: created now, run once at once, no repeats, strategy
     * DISCARD, empty description, the default results keeping, no mobile conditions and no
     * last-repeat-error handler.
     */
    public static Builder builder(j id, a backgroundJob) {
        return new Builder(id, backgroundJob);
    }

    /**
     * The job's key.
     */
    public j j() {
        return id;
    }

    /**
     * When the job was created.
     */
    public Instant z() {
        return createdAt;
    }

    /**
     * The background job to run.
     */
    public a D() {
        return backgroundJob;
    }

    /**
     * Repeats after a failed run.
     */
    public d q() {
        return repeatsOnFail;
    }

    /**
     * Repeats after a successful run.
     */
    public d B() {
        return repeatsOnSuccess;
    }

    public PublicationStrategyDto C() {
        return publicationStrategy;
    }

    /**
     * The description.
     */
    public String r() {
        return description;
    }

    /**
     * The schedules; empty for a job that runs once.
     */
    public Set<b> E() {
        return schedules;
    }

    /**
     * The start conditions on mobile devices.
     */
    public o y() {
        return startConditionsOnMobileDevices;
    }

    /**
     * How long the results are kept.
     */
    public e x() {
        return resultsKeeping;
    }

    /**
     * The handler called when a failed job will not be repeated any more, or null.
     */
    public String F() {
        return onLastRepeatError;
    }

    /**
     * The delay of the single run of a job with no schedules, after its creation.
     */
    public Duration A() {
        return delay;
    }

    public static final class Builder {
        private final j id;
        private final a backgroundJob;
        private Instant createdAt = Instant.now();
        private d repeatsOnFail = c.aq;
        private d repeatsOnSuccess = c.aq;
        private PublicationStrategyDto publicationStrategy = PublicationStrategyDto.DISCARD;
        private String description = "";
        private Collection<b> schedules = Collections.emptySet();
        private o startConditionsOnMobileDevices = o.X;
        private e resultsKeeping = com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a.ae;
        private String onLastRepeatError;
        private Duration delay = Duration.ZERO;

        private Builder(j id, a backgroundJob) {
            this.id = id;
            this.backgroundJob = backgroundJob;
        }

        public Builder createdAt(Instant createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder repeatsOnFail(d repeatsOnFail) {
            this.repeatsOnFail = repeatsOnFail;
            return this;
        }

        public Builder repeatsOnSuccess(d repeatsOnSuccess) {
            this.repeatsOnSuccess = repeatsOnSuccess;
            return this;
        }

        public Builder publicationStrategy(PublicationStrategyDto publicationStrategy) {
            this.publicationStrategy = publicationStrategy;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder schedules(Collection<b> schedules) {
            this.schedules = schedules;
            return this;
        }

        public Builder startConditionsOnMobileDevices(o conditions) {
            this.startConditionsOnMobileDevices = conditions;
            return this;
        }

        public Builder resultsKeeping(e resultsKeeping) {
            this.resultsKeeping = resultsKeeping;
            return this;
        }

        public Builder onLastRepeatError(String handlerName) {
            this.onLastRepeatError = handlerName;
            return this;
        }

        public Builder delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        public h build() {
            return new h(this);
        }
    }
}
