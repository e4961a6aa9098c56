package com.e1c.g5rt.scheduledjob.standalone.workset;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;

import java.util.Collection;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The scheduled jobs of one application. Storage failures surface as StorageException.
 */
public interface IScheduledJobWorksetStorage {

    /**
     * @return the job with its application id, or null when there is none
     */
    @Nullable
    ScheduledJobDescriptor get(j id);

    Collection<ScheduledJobDescriptor> getAll();

    /**
     * Inserts the job; a job with the same id must be removed first.
     */
    void add(ScheduledJobDescriptor job);

    /**
     * Removes the job; a job that is not there is ignored.
     */
    void remove(j id);

    void updateStatusCancelling(j id);

    void updateStatusSuspended(j id);

    void updateStatusRunning(j id, Instant startedAt);

    void updateStatusPending(j id, int failCounter, int successCounter, Instant scheduledFor,
            @Nullable Duration lastExecutionDuration, @Nullable String lastExecutionError);
}
