// Stand-in for the host platform's class: the background job service interface.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.util.concurrent.Callable;

public interface IBackgroundJobService {

    /**
     * Starts a job and returns without waiting for it. The job first calls {@code acquireWorker},
     * whose operation goes into the completion event and which may throw to stop the job, then
     * runs the handler named {@code handlerName} with {@code params}, then calls
     * {@code onComplete}. With {@code jobBatching}, the job waits until the earlier runs of the
     * same id have ended.
     */
    IBackgroundJobFuture executeBackgroundJobAsync(BackgroundJobId id, String handlerName,
            JobParams params, Callable<OperationContextId> acquireWorker,
            IBackgroundJobFuture.ICompleteCallback onComplete, boolean jobBatching);

    /**
     * Interrupts the runs of the job, which then end with {@link BackgroundJobError.Kind#CANCELLATION}.
     *
     * @return the future of the job, or null when no run of it is going on
     */
    IBackgroundJobFuture cancelBackgroundJob(BackgroundJobId id);
}
