// Stand-in for the host platform's class: an in-process background job service.
package com.e1c.g5rt.appengine.core.backgroundjob.espi;

import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.threeten.bp.Duration;

/**
 * Runs each job on a thread of its own (a daemon thread) with a handler the host has registered by
 * name. A job is active from its submission until its complete callback has returned;
 * {@link #cancelBackgroundJob} interrupts the active runs of an id, except a run already in its
 * complete callback.
 */
public final class BackgroundJobService implements IBackgroundJobService {

    private final Map<String, Function<JobParams, JobResult>> handlers = new ConcurrentHashMap<>();

    /**
     * The active runs of each id, in submission order. Guarded by this.
     */
    private final Map<BackgroundJobId, List<Job>> active = new HashMap<>();

    /**
     * Registers, or replaces, the handler that jobs name with {@code name}. The handler may return
     * null for "no result"; what it throws ends the job with
     * {@link BackgroundJobError.Kind#EXECUTION}.
     */
    public void registerHandler(String name, Function<JobParams, JobResult> handler) {
        handlers.put(name, handler);
    }

    @Override
    public IBackgroundJobFuture executeBackgroundJobAsync(BackgroundJobId id, String handlerName,
            JobParams params, Callable<OperationContextId> acquireWorker,
            IBackgroundJobFuture.ICompleteCallback onComplete, boolean jobBatching) {

        Job job = new Job(id, handlerName, params, acquireWorker, onComplete, jobBatching);
        synchronized (this) {
            active.computeIfAbsent(id, key -> new ArrayList<>()).add(job);
            job.thread.start();
        }
        return job;
    }

    /**
     * Cancels every active run of the id.
     *
     * @return the future of the latest run, or null when the id has no active run
     */
    @Override
    public IBackgroundJobFuture cancelBackgroundJob(BackgroundJobId id) {
        List<Job> runs;
        synchronized (this) {
            List<Job> list = active.get(id);
            if (list == null) {
                return null;
            }
            runs = new ArrayList<>(list);
        }
        for (Job run : runs) {
            run.cancel();
        }
        return runs.get(runs.size() - 1);
    }

    /**
     * Waits until no run of the job's id that was submitted before it is active.
     */
    private synchronized void awaitEarlierRuns(Job job) throws InterruptedException {
        while (active.get(job.id).indexOf(job) > 0) {
            wait();
        }
    }

    private synchronized void removeActive(Job job) {
        List<Job> runs = active.get(job.id);
        runs.remove(job);
        if (runs.isEmpty()) {
            active.remove(job.id);
        }
        notifyAll();
    }

    private static BackgroundJobError cancellation() {
        return new BackgroundJobError(BackgroundJobError.Kind.CANCELLATION,
                "The background job was cancelled");
    }

    private static String stackTrace(Throwable e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * One run. Its own monitor guards its timings, its cancel flag and its completion event.
     */
    private final class Job implements IBackgroundJobFuture {

        private final BackgroundJobId id;
        private final String handlerName;
        private final JobParams params;
        private final Callable<OperationContextId> acquireWorker;
        private final ICompleteCallback onComplete;
        private final boolean batching;
        private final Thread thread;

        private final long submittedAt = System.nanoTime();
        private long workerAcquiredAt = -1;
        private long handlerStartedAt = -1;
        private long handlerEndedAt = -1;
        private boolean cancelled;
        private CompletionEvent event;

        Job(BackgroundJobId id, String handlerName, JobParams params,
                Callable<OperationContextId> acquireWorker, ICompleteCallback onComplete,
                boolean batching) {
            this.id = id;
            this.handlerName = handlerName;
            this.params = params;
            this.acquireWorker = acquireWorker;
            this.onComplete = onComplete;
            this.batching = batching;
            this.thread = new Thread(this::run, "background-job-" + id.getKey());
            this.thread.setDaemon(true);
        }

        private void run() {
            if (batching) {
                try {
                    awaitEarlierRuns(this);
                } catch (InterruptedException e) {
                    complete(null, cancellation(), null);
                    return;
                }
            }
            synchronized (this) {
                workerAcquiredAt = System.nanoTime();
            }
            OperationContextId operation;
            try {
                operation = acquireWorker.call();
            } catch (Throwable e) {
                // G5InterruptedException means "do not run"; any other failure is unexpected.
                complete(null, new BackgroundJobError(e instanceof G5InterruptedException
                        ? BackgroundJobError.Kind.INTERRUPTED : BackgroundJobError.Kind.UNKNOWN,
                        e.getMessage()), null);
                return;
            }
            Function<JobParams, JobResult> handler = handlers.get(handlerName);
            if (handler == null) {
                complete(null, new BackgroundJobError(BackgroundJobError.Kind.HANDLER_NOT_FOUND,
                        "No background job handler is registered as " + handlerName), operation);
                return;
            }
            if (!startHandler()) {
                complete(null, cancellation(), operation);
                return;
            }
            JobResult result = null;
            BackgroundJobError error = null;
            try {
                result = handler.apply(params);
            } catch (Throwable e) {
                error = new BackgroundJobError(BackgroundJobError.Kind.EXECUTION, e.getMessage(),
                        stackTrace(e));
            }
            synchronized (this) {
                handlerEndedAt = System.nanoTime();
            }
            complete(result, error, operation);
        }

        /**
         * Marks the handler as started, unless the job has been cancelled.
         */
        private synchronized boolean startHandler() {
            if (cancelled) {
                return false;
            }
            handlerStartedAt = System.nanoTime();
            return true;
        }

        /**
         * Completes the future, then calls the complete callback with the interrupt flag cleared.
         * A job cancelled before this point ends as cancelled, whatever the handler did.
         */
        private void complete(JobResult result, BackgroundJobError error,
                OperationContextId operation) {
            CompletionEvent completion;
            synchronized (this) {
                if (cancelled) {
                    result = null;
                    error = cancellation();
                }
                if (workerAcquiredAt < 0) {
                    workerAcquiredAt = System.nanoTime();
                }
                completion = new CompletionEvent(result, error, getExecutionDuration(),
                        getWaitedDuration(), operation);
                event = completion;
                Thread.interrupted();
                notifyAll();
            }
            try {
                onComplete.onComplete(completion);
            } finally {
                removeActive(this);
            }
        }

        synchronized void cancel() {
            if (event == null) {
                cancelled = true;
                thread.interrupt();
            }
        }

        @Override
        public synchronized boolean awaitCompletion(Duration timeout) throws InterruptedException {
            long deadline = System.nanoTime() + timeout.toNanos();
            while (event == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    return false;
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
            return true;
        }

        @Override
        public synchronized Duration getExecutionDuration() {
            if (handlerStartedAt < 0) {
                return Duration.ZERO;
            }
            long end = handlerEndedAt < 0 ? System.nanoTime() : handlerEndedAt;
            return Duration.ofNanos(end - handlerStartedAt);
        }

        @Override
        public synchronized Duration getWaitedDuration() {
            long end = workerAcquiredAt < 0 ? System.nanoTime() : workerAcquiredAt;
            return Duration.ofNanos(end - submittedAt);
        }
    }
}
