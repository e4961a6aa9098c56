// Stand-in for the host platform's class: a request to change a published scheduled job.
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
 * A request to change the schedules, repeats, keeping and mobile conditions of a published job;
 * its background job, publication strategy and description stay. Built with
 * {@link #builder(j)}.
 */
public final class n {

    private final j id;
    private final Instant createdAt;
    private final d repeatsOnFail;
    private final d repeatsOnSuccess;
    private final Set<b> schedules;
    private final Duration delay;
    private final o startConditionsOnMobileDevices;
    private final e resultsKeeping;

    private n(Builder builder) {
        this.id = builder.id;
        this.createdAt = builder.createdAt;
        this.repeatsOnFail = builder.repeatsOnFail;
        this.repeatsOnSuccess = builder.repeatsOnSuccess;
        this.schedules = Collections.unmodifiableSet(new HashSet<>(builder.schedules));
        this.delay = builder.delay;
        this.startConditionsOnMobileDevices = builder.startConditionsOnMobileDevices;
        this.resultsKeeping = builder.resultsKeeping;
    }

    /**
     * A request with these defaults: created now, run once at once, no repeats, the default
     * results keeping and no mobile conditions.
     */
    public static Builder builder(j id) {
        return new Builder(id);
    }

    /**
     * The key of the job to change.
     */
    public j j() {
        return id;
    }

    /**
     * The creation time of the changed job.
     */
    public Instant z() {
        return createdAt;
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

    /**
     * The schedules; empty for a job that runs once.
     */
    public Set<b> E() {
        return schedules;
    }

    /**
     * The delay of the single run of a job with no schedules.
     */
    public Duration A() {
        return delay;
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

    public static final class Builder {
        private final j id;
        private Instant createdAt = Instant.now();
        private d repeatsOnFail = c.aq;
        private d repeatsOnSuccess = c.aq;
        private Collection<b> schedules = Collections.emptySet();
        private Duration delay = Duration.ZERO;
        private o startConditionsOnMobileDevices = o.X;
        private e resultsKeeping = com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a.ae;

        private Builder(j id) {
            this.id = id;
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

        public Builder schedules(Collection<b> schedules) {
            this.schedules = schedules;
            return this;
        }

        public Builder delay(Duration delay) {
            this.delay = delay;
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

        public n build() {
            return new n(this);
        }
    }
}
