// Stand-in for the host platform's class: a submitted background job, its completion and timings.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import org.threeten.bp.Duration;

public interface IBackgroundJobFuture {

    /**
     * Waits until the job has completed.
     *
     * @return false when the job has not completed within {@code timeout}
     */
    boolean awaitCompletion(Duration timeout) throws InterruptedException;

    /**
     * How long the handler ran; so far, while it runs; zero when it was not run.
     */
    Duration getExecutionDuration();

    /**
     * How long the job waited from its submission until it got a worker; so far, while it waits.
     */
    Duration getWaitedDuration();

    /**
     * How a job ended. Every value may be null; the error is null when the job succeeded.
     */
    class CompletionEvent {

        private final JobResult result;
        private final BackgroundJobError error;
        private final Duration executionDuration;
        private final Duration waitedDuration;
        private final OperationContextId operationContextId;

        public CompletionEvent(JobResult result, BackgroundJobError error,
                Duration executionDuration, Duration waitedDuration,
                OperationContextId operationContextId) {
            this.result = result;
            this.error = error;
            this.executionDuration = executionDuration;
            this.waitedDuration = waitedDuration;
            this.operationContextId = operationContextId;
        }

        public JobResult getResult() {
            return result;
        }

        public BackgroundJobError getError() {
            return error;
        }

        public Duration getExecutionDuration() {
            return executionDuration;
        }

        public Duration getWaitedDuration() {
            return waitedDuration;
        }

        /**
         * The operation the acquire-worker callback returned.
         */
        public OperationContextId getOperationContextId() {
            return operationContextId;
        }
    }

    /**
     * Called once when a job has completed, after its future has completed.
     */
    @FunctionalInterface
    interface ICompleteCallback {

        void onComplete(CompletionEvent event);
    }
}
