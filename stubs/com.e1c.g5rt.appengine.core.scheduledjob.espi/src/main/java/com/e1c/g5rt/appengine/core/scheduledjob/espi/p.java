// Stand-in for the host platform's class: a system job that an application registers.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The definition of a system job that an application registers. A system job runs the background
 * job named like its key, with no parameters. Built with {@link #builder(j)}.
 */
public final class p {

    private final j id;
    private final d repeatsOnFail;
    private final d repeatsOnSuccess;
    private final String description;
    private final Set<b> schedules;
    private final o startConditionsOnMobileDevices;
    private final boolean startsSuspended;
    private final boolean suspendable;
    private final boolean modifiable;

    private p(Builder builder) {
        this.id = builder.id;
        this.repeatsOnFail = builder.repeatsOnFail;
        this.repeatsOnSuccess = builder.repeatsOnSuccess;
        this.description = builder.description;
        this.schedules = Collections.unmodifiableSet(new HashSet<>(builder.schedules));
        this.startConditionsOnMobileDevices = builder.startConditionsOnMobileDevices;
        this.startsSuspended = builder.startsSuspended;
        this.suspendable = builder.suspendable;
        this.modifiable = builder.modifiable;
    }

    /**
     * A definition with these defaults: no repeats, empty description, run once at once, no
     * mobile conditions, starts pending, may be suspended and may be modified.
     */
    public static Builder builder(j id) {
        return new Builder(id);
    }

    /**
     * The job's key, which is also the name of its background job.
     */
    public j j() {
        return id;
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
     * Whether the job starts suspended.
     */
    public boolean ab() {
        return startsSuspended;
    }

    /**
     * Whether the job may be suspended.
     */
    public boolean Z() {
        return suspendable;
    }

    /**
     * Whether the job may be modified.
     */
    public boolean aa() {
        return modifiable;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof p)) {
            return false;
        }
        p that = (p) o;
        return startsSuspended == that.startsSuspended && suspendable == that.suspendable
                && modifiable == that.modifiable && id.equals(that.id)
                && repeatsOnFail.equals(that.repeatsOnFail)
                && repeatsOnSuccess.equals(that.repeatsOnSuccess)
                && Objects.equals(description, that.description)
                && schedules.equals(that.schedules)
                && startConditionsOnMobileDevices.equals(that.startConditionsOnMobileDevices);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, repeatsOnFail, repeatsOnSuccess, description, schedules,
                startConditionsOnMobileDevices, startsSuspended, suspendable, modifiable);
    }

    @Override
    public String toString() {
        return "system job " + id;
    }

    public static final class Builder {
        private final j id;
        private d repeatsOnFail = c.aq;
        private d repeatsOnSuccess = c.aq;
        private String description = "";
        private Collection<b> schedules = Collections.emptySet();
        private o startConditionsOnMobileDevices = o.X;
        private boolean startsSuspended;
        private boolean suspendable = true;
        private boolean modifiable = true;

        private Builder(j id) {
            this.id = id;
        }

        public Builder repeatsOnFail(d repeatsOnFail) {
            this.repeatsOnFail = repeatsOnFail;
            return this;
        }

        public Builder repeatsOnSuccess(d repeatsOnSuccess) {
            this.repeatsOnSuccess = repeatsOnSuccess;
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

        public Builder startsSuspended(boolean startsSuspended) {
            this.startsSuspended = startsSuspended;
            return this;
        }

        public Builder suspendable(boolean suspendable) {
            this.suspendable = suspendable;
            return this;
        }

        public Builder modifiable(boolean modifiable) {
            this.modifiable = modifiable;
            return this;
        }

        public p build() {
            return new p(this);
        }
    }
}
