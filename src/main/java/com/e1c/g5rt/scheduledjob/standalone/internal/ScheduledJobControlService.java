/*
 * Manages the scheduled jobs of one application. Jobs can be published, updated, cancelled,
 * suspended, resumed and read from a workset storage. Pending entries are handed to a scheduler
 * service, and each outcome is recorded in a results storage and the event log. Publish, update,
 * cancel, suspend and resume wait on a read lock that recoverJobs holds as a write lock, so
 * nothing changes while recovery rebuilds the workset; each per-job change also runs under an
 * exclusive job lock from the lock manager. Completion handlers store the result and compute the
 * next start through updateStatusAndStartTimeInLock, which merges the schedule-derived time with a
 * retry time from the repeat policies. When a storage write fails during completion, the state is
 * serialized to a file under the save path and replayed later by retryJobs or at the next
 * recovery.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobError;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.lock.espi.ILockManager;
import com.e1c.g5rt.appengine.core.scheduledjob.cspi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobPublishException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobReceiveException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobSchedulingException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.SystemJobModificationException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.f;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.h;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.n;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.p;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventInfo;
import com.e1c.g5rt.eventlog.clientapi.EventName;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.scheduledjob.standalone.IMessageList;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.e1c.g5rt.scheduledjob.standalone.StorageException;
import com.e1c.g5rt.scheduledjob.standalone.results.IScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.IScheduledJobWorksetStorage;
import com.e1c.g5rt.utils.common.Closeable;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;

public final class ScheduledJobControlService implements d {

	/**
	 * Property keys set on event log entries by logResult; JOB_KEY_PROPERTY is also set on the
	 * operation opened by startOperation.
	 */
	public static final String STATUS_PROPERTY = "Status";

	public static final String EXECUTION_DURATION_PROPERTY = "ExecutionDuration";

	public static final String WAITED_DURATION_PROPERTY = "WaitedDuration";

	public static final String SCHEDULED_AT_PROPERTY = "ScheduledAt";

	public static final String STARTED_AT_PROPERTY = "StartedAt";

	public static final String DESCRIPTION_PROPERTY = "_Description";

	public static final String JOB_KEY_PROPERTY = "JobKey";

	/**
	 * Event name registered by logResult for each recorded job outcome.
	 */
	public static final String JOB_FINISH_EVENT_NAME = "ScheduledJobFinish";

	/**
	 * Name of the event log operation that startOperation opens when a non-system job turns
	 * RUNNING; finishOperation closes it when completion handling ends.
	 */
	public static final String JOB_OPERATION_NAME = "ScheduledJob";

	/**
	 * Registered by recoverJobs when recovery finishes with scheduling enabled; the disabled
	 * counterpart below is registered by disable.
	 */
	public static final String SCHEDULED_JOBS_ENABLED_NAME = "ScheduledJobsEnabled";

	public static final String SCHEDULED_JOBS_DISABLED_NAME = "ScheduledJobsDisabled";

	private static final Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

	/**
	 * Key of the exclusive lock taken by cleanup. It is a fixed key rather than a job id, so
	 * concurrent cleanups of the same application are serialized.
	 */
	private static final String CLEAN_LOCK_KEY = "c367bf45-3100-41ad-b5e0-4ff97e67ef86";

	/**
	 * Message stored as a SYSTEM_ERROR result when recovery finds a job still RUNNING, and passed
	 * to rescheduleOnFail as the error text.
	 */
	private static final String SCHEDULED_JOB_WAS_INTERRUPTED_UNEXPECTEDLY = "Scheduled job was interrupted unexpectedly.";

	/**
	 * Error text passed to rescheduleOnFail when recovery finds a job in INTERRUPTED status.
	 */
	private static final String SCHEDULED_JOB_WAS_INTERRUPTED = "Scheduled job was interrupted.";

	/**
	 * Suffix appended by saveJobToFile to the file name derived from the job key.
	 */
	public static final String SAVED_JOB_EXT = ".savedjob";

	private final G5ApplicationId applicationId;

	private final IScheduledJobWorksetStorage worksetStorage;

	private final IScheduledJobResultsStorage resultsStorage;

	private final IBackgroundJobService backgroundJobService;

	private final ILockManager lockManager;

	/**
	 * Whether scheduleTask hands pending jobs to the scheduler. It stays false until recoverJobs
	 * finishes with scheduling enabled, and disable clears it. recoverJobs returns early while it
	 * is true, so recovery runs again only after a disable or after a recovery that ran with
	 * scheduling off.
	 */
	private final AtomicBoolean isEnabled = new AtomicBoolean(false);

	private final ISchedulerService schedulerService;

	private final a appengine;

	/**
	 * recoverJobs holds the write lock for the whole recovery. Public mutating calls take the read
	 * lock in waitUntilRecoverCompleteAndDo, waiting up to five minutes.
	 */
	private final ReentrantReadWriteLock recoverLock = new ReentrantReadWriteLock();

	/**
	 * True only while doRecoverJobs runs. During that time isEnabled is still false, so retry
	 * paths check this flag to schedule, and saveJobToFile checks it to queue replays.
	 */
	private final AtomicBoolean isRecovering = new AtomicBoolean(false);

	private final IEventLog eventLog;

	private final ITimeService timeService;

	/**
	 * Directory holding saved job state files. saveJobToFile deletes a plain file found at this
	 * path so the directory can be created.
	 */
	private final Path jobsStateSavePath;

	/**
	 * Paths of saved state files waiting to be replayed. The set is concurrent for single adds and
	 * removes. Check-then-act sequences with isRestoreScheduled synchronize on the set itself.
	 */
	private final Set<Path> savedJobs = ConcurrentHashMap.newKeySet();

	/**
	 * Set while a retry has been requested from the scheduler and not yet run, so repeated save
	 * failures do not queue extra retries.
	 */
	private final AtomicBoolean isRestoreScheduled = new AtomicBoolean(false);

	/**
	 * Declared system job descriptors keyed by p::j, filled at the start of each recovery.
	 * doUpdateJob looks up the aa() flag and doSuspendJob looks up the Z() flag here before
	 * changing a system job.
	 */
	private Map<j, p> systemJobDescriptors;

    /**
     * eventLog, timeService and jobsStateSavePath are stored without checks. The other seven
     * references must be non-null, or an IllegalArgumentException naming the missing parameter is
     * thrown before any field is set.
     */
    public ScheduledJobControlService(G5ApplicationId applicationId,
									  IBackgroundJobService backgroundJobService,
									  IScheduledJobResultsStorage resultsStorage,
									  IScheduledJobWorksetStorage worksetStorage,
									  ILockManager lockManager,
									  ISchedulerService schedulerService,
									  a appengine,
									  IEventLog eventLog,
									  ITimeService timeService,
									  Path jobsStateSavePath) {
		this.eventLog = eventLog;
		this.timeService = timeService;
		this.jobsStateSavePath = jobsStateSavePath;
		if (applicationId == null) throw new IllegalArgumentException("applicationId");
		if (backgroundJobService == null) throw new IllegalArgumentException("backgroundJobService");
		if (resultsStorage == null) throw new IllegalArgumentException("resultsStorage");
		if (worksetStorage == null) throw new IllegalArgumentException("worksetStorage");
		if (lockManager == null) throw new IllegalArgumentException("lockManager");
		if (schedulerService == null) throw new IllegalArgumentException("schedulerService");
		if (appengine == null) throw new IllegalArgumentException("appengine");
		this.applicationId = applicationId;
		this.worksetStorage = worksetStorage;
		this.resultsStorage = resultsStorage;
		this.lockManager = lockManager;
		this.backgroundJobService = backgroundJobService;
		this.schedulerService = schedulerService;
		this.appengine = appengine;
	}

	/**
	 * Job task result helper: success result.
	 *
	 * @param job              Job descriptor
	 * @param backgroundResult Background job result
	 */
	k succeededResult(ScheduledJobDescriptor job, IBackgroundJobFuture.CompletionEvent backgroundResult) {
		// A missing result is turned into a serialized null, so a job that returns nothing still
		// records success. Any result not serialized as a byte string is rejected, because its
		// value is cast to ByteString below.
		JobResult result = backgroundResult.getResult();
		if (result == null) result = JobResult.fromSerializedObject(null);
		if (!result.isSerializedByteString()) {
			throw new IllegalStateException("Unexpected result");
		}
		// Start time, id, fail counter and scheduled time come from the descriptor; the end time
		// is now. The keeping value is job.getResultsKeeping().d(now), and both durations come
		// from the background completion event.
		return new k(job.getStartedAt(), timeService.now(),
				job.getId(),
				job.getFailCounter(),
				ScheduledJobResultStatusDto.SUCCEEDED,
				(ByteString) result.result(),
				null,
				job.getResultsKeeping().d(timeService.now()),
				backgroundResult.getExecutionDuration(),
				backgroundResult.getWaitedDuration(), job.getScheduledFor()
		);
	}

	/**
	 * Job task result helper: system error result.
	 *
	 * @param job               Job descriptor
	 * @param executionDuration Job execution duration
	 * @param waitedDuration    Scheduled job waited for resources
	 */
	k systemErrorResult(ScheduledJobDescriptor job,
											  String errorMessage,
											  Duration executionDuration,
											  Duration waitedDuration
	) {
		// Carries the error text and no result bytes. scheduleTask and recovery of RUNNING jobs
		// pass zero durations because no background run is being reported; storeError passes the
		// event's durations.
		return new k(job.getStartedAt(), timeService.now(), job.getId(), job.getFailCounter(),
				ScheduledJobResultStatusDto.SYSTEM_ERROR, null, errorMessage,
				job.getResultsKeeping().d(timeService.now()),
				executionDuration, waitedDuration, job.getScheduledFor()
		);
	}

	/**
	 * Job task result helper: cancelled.
	 *
	 * @param job               Job descriptor
	 * @param executionDuration Job execution duration
	 * @param waitedDuration    Scheduled job waited for resources
	 */
	k cancelledResult(ScheduledJobDescriptor job,
											@Nullable Duration executionDuration, @Nullable Duration waitedDuration) {
		// Sets neither result nor message. Durations may be null, though every caller in this
		// class passes either Duration.ZERO or the background future's durations.
		return new k(job.getStartedAt(), timeService.now(),
				job.getId(), job.getFailCounter(),
				ScheduledJobResultStatusDto.CANCELLED, null, null,
				job.getResultsKeeping().d(timeService.now()),
				executionDuration, waitedDuration, job.getScheduledFor());
	}

	/**
	 * Job task result helper: error during execution.
	 *
	 * @param job        Job descriptor
	 * @param errorEvent Background job result
	 */
	k applicationErrorResult(ScheduledJobDescriptor job, IBackgroundJobFuture.CompletionEvent errorEvent) {
		// storeError calls this only for EXECUTION and HANDLER_NOT_FOUND errors, where the event
		// carries an error whose full message becomes the result text.
		assert errorEvent.getError() != null;
		return new k(job.getStartedAt(), timeService.now(), job.getId(), job.getFailCounter(),
				ScheduledJobResultStatusDto.APPLICATION_ERROR, null,
				errorEvent.getError().getFullMessage(), job.getResultsKeeping().d(timeService.now()),
				errorEvent.getExecutionDuration(), errorEvent.getWaitedDuration(), job.getScheduledFor()
		);
	}

	/**
	 * Job task result helper: interrupted.
	 *
	 * @param job               Job descriptor
	 * @param executionDuration Job execution duration
	 * @param waitedDuration    Scheduled job waited for resources
	 */
	k interruptedResult(ScheduledJobDescriptor job,
												  Duration executionDuration,
												  Duration waitedDuration
	) {
		// Used by storeError for INTERRUPTED errors, and by recovery when no earlier INTERRUPTED
		// result is stored for the job.
		return new k(job.getStartedAt(), timeService.now(), job.getId(), job.getFailCounter(),
				ScheduledJobResultStatusDto.INTERRUPTED, null, null,
				job.getResultsKeeping().d(timeService.now()),
				executionDuration, waitedDuration, job.getScheduledFor()
		);
	}

	//<editor-fold desc="Add job">

	/**
	 * Adds scheduled job to workset.
	 *
	 * @param job Scheduled job
	 * @return Id of scheduled job instance
	 */
	@Override
	public f a(h job) {
		// A null job is rejected before waiting. The publish itself runs under the recovery read
		// lock, with job.j() used as the id in the timeout message.
		if (job == null) throw new IllegalArgumentException("job");
		return waitUntilRecoverCompleteAndDo(job.j(), () -> doPublishJob(job));
	}

	/**
	 * Publishes under the exclusive job lock by comparing the new job with any existing workset
	 * entry. No entry means the job is added and scheduled. DISCARD keeps the existing entry. A
	 * stored system job cannot be replaced. SUSPENDED and PENDING entries are replaced. RUNNING
	 * and CANCELLING entries are interrupted first, then replaced. Unexpected failures are wrapped
	 * in ScheduledJobPublishException; publish exceptions pass through unchanged.
	 */
	private f doPublishJob(h job) {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("action=PUBLISH_BEGIN,job={}@{}",
					job.j(),
					job.hashCode());
		}

		try {
			ScheduledJobDescriptor descriptor;
			j id = job.j();
			// The new descriptor is built as PENDING before the lock is taken.
			descriptor = ScheduledJobDescriptor.create(applicationId, job, timeService.now())
					.withStatus(ScheduledJobStatus.PENDING).build();
			// This throw is outside the inner try, so ScheduledJobSchedulingException reaches the
			// caller unwrapped; only the finally block runs.
			if (descriptor.getScheduledFor() == null) {
				throw new ScheduledJobSchedulingException(
						IMessageList.INSTANCE.cantScheduleJob(job.j().I()));
			}

			// Every read and write of this id's entry below happens under the lock. Publish,
			// update, cancel, suspend, resume and completion handling of the same id therefore
			// cannot interleave.
			try (ScheduledJobLock jobLock = lockJob(id)) {
				ScheduledJobDescriptor existent = worksetStorage.get(id);
				if (existent == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("action=PUBLISH_NEW_JOB,job={}@{}",
								job.j(),
								job.hashCode());
					}
					worksetStorage.add(descriptor);
					// Returns the scheduler's description when scheduling is enabled, otherwise
					// the stored descriptor.
					return scheduleTask(id, isEnabled.get());
				} else if (job.C() == PublicationStrategyDto.DISCARD) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("action=DISCARD,job={}@{}",
								job.j(),
								job.hashCode());
					}
					return existent.asDescriptor();
				} else if (existent.isSystem()) {
					throw new ScheduledJobPublishException(IMessageList.INSTANCE.cantReplaceSystemJob(job.j().I()));
				} else if (existent.getStatus() == ScheduledJobStatus.SUSPENDED) {
					LOGGER.debug("action=RESTART_SUSPENDED,job={}@{}",
							job.j(),
							job.hashCode());
					worksetStorage.remove(id);
					if (job.E().isEmpty()) {
						worksetStorage.add(descriptor);
						return scheduleTask(id, isEnabled.get());
					} else {
						ScheduledJobDescriptor suspended =
								ScheduledJobDescriptor.create(applicationId, job, timeService.now())
										.withStatus(ScheduledJobStatus.SUSPENDED)
										.build();
						worksetStorage.add(suspended);
						return suspended.asDescriptor();
					}
				} else if (existent.getStatus() == ScheduledJobStatus.PENDING) {
					LOGGER.debug("action=RESTART_PENDING,job={}@{}",
							job.j(),
							job.hashCode());
					// The pending run is withdrawn from the scheduler and the entry marked
					// CANCELLING. A CANCELLED result with zero durations is then recorded for the
					// old entry, using the old entry's keeping strategy.
					schedulerService.cancel(ScheduledJobDescriptor.create(applicationId, job, timeService.now()).build());
					worksetStorage.updateStatusCancelling(id);

					k pendingResult = cancelledResult(existent,
							Duration.ZERO,
							Duration.ZERO);

					if (!descriptor.isSystem()) {
						logResult(pendingResult, null);
					}
					resultsStorage.addResult(pendingResult, existent.getResultsKeeping());
					worksetStorage.remove(id);
					worksetStorage.add(descriptor);
					return scheduleTask(id, isEnabled.get());

				} else if (existent.getStatus() == ScheduledJobStatus.RUNNING
						|| existent.getStatus() == ScheduledJobStatus.CANCELLING) {

					// A CANCELLING entry is already being stopped, so only a RUNNING entry is
					// marked CANCELLING here; both then go through interruptJobInLock before
					// replacement.
					if (existent.getStatus() == ScheduledJobStatus.CANCELLING) {
						LOGGER.debug("action=RESTART_CANCELLING,job={}@{}",
								job.j(),
								job.hashCode());
					} else {
						LOGGER.debug("action=RESTART_RUNNING_BEGIN,job={}@{}",
								job.j(),
								job.hashCode());
						worksetStorage.updateStatusCancelling(id);
					}
					interruptJobInLock(existent, "PUBLISHING");

					worksetStorage.remove(id);
					worksetStorage.add(descriptor);
					// The scheduling outcome is ignored here and the new descriptor is returned.
					// This differs from the other branches, which return scheduleTask's value.
					scheduleTask(id, isEnabled.get());

					return descriptor.asDescriptor();
				} else {
					// Any other status, such as INTERRUPTED, ends here and is wrapped by the
					// generic catch below.
					throw new IllegalStateException("Unexpected status");
				}
			} catch (ScheduledJobPublishException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.warn(String.format("action=PUBLISH_ERROR,job=%s@%s", descriptor.getId(), descriptor.hashCode()), e);
				throw new ScheduledJobPublishException(
						IMessageList.INSTANCE.unexpectedJobError(job.j().I(), e.getMessage()),
						e
				);
			}
		} finally {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("action=PUBLISH_END,job={}@{}",
						job.j(),
						job.hashCode());
			}
		}
	}

	/**
	 * Each caller holds the job lock. Cancels the background run keyed by the application id and
	 * job.getId().I(), waits up to 18 seconds for it, then stores a CANCELLED result, logged only
	 * for non-system jobs. After a completed or timed-out wait, the future's durations are used.
	 * If the wait is interrupted or fails, the future is dropped and zero durations are recorded.
	 */
	private void interruptJobInLock(ScheduledJobDescriptor job, String inMethod) {
		LOGGER.debug("action=INTERRUPT_BEGIN_{},job={}@{}", inMethod, job.getId(), job.hashCode());

		BackgroundJobId jobId = new BackgroundJobId(applicationId, job.getId().I());
		IBackgroundJobFuture future = backgroundJobService.cancelBackgroundJob(jobId);
		if (future != null) {
			try {
				LOGGER.debug("action=FUTURE_COMPLETION_AWAIT_STARTING,job={}@{}", job.getId(), job.hashCode());
				// A timeout is only logged; the result is still recorded and the caller goes on to
				// replace or reschedule the entry.
				if (!future.awaitCompletion(Duration.ofSeconds(18))) {
					LOGGER.debug("action=FUTURE_COMPLETION_AWAIT_TIMEOUT,job={}@{}", job.getId(), job.hashCode());
				} else {
					LOGGER.debug("action=FUTURE_COMPLETION_AWAIT_SUCCESS,job={}@{}", job.getId(), job.hashCode());
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored so callers further up can still see it.
				Thread.currentThread().interrupt();
				future = null;
				LOGGER.debug("action=FUTURE_COMPLETION_WAIT_INTERRUPTED,job={}@{}", job.getId(), job.hashCode());
			} catch (Exception e) {
				future = null;
				LOGGER.debug(
						"action=FUTURE_COMPLETION_WAIT_ERROR,job={}@{},error={}",
						job.getId(),
						job.hashCode(),
						e.getMessage()
				);
			}
		} else {
			LOGGER.trace("action=INTERRUPT_UNKNOWN_BACKGROUND_JOB,job={}@{}", job.getId(), job.hashCode());
		}

		// When the background service knew no such job, future is null and both durations are
		// zero.
		k interruptedResult = cancelledResult(job,
				future == null ? Duration.ZERO : future.getExecutionDuration(),
				future == null ? Duration.ZERO : future.getWaitedDuration()
		);

		if (!job.isSystem()) {
			logResult(interruptedResult, null);
		}
		resultsStorage.addResult(interruptedResult, job.getResultsKeeping());

		LOGGER.debug("action=INTERRUPT_END_{},job={}@{}", inMethod, job.getId(), job.hashCode());
	}

	/**
	 * Under the job lock, moves a PENDING entry to RUNNING with the given scheduledFor. If the
	 * entry is gone or no longer PENDING (for example cancelled, suspended or replaced meanwhile),
	 * it throws G5InterruptedException instead. Only for non-system jobs is an event log operation
	 * started, after the lock is released; its id is returned, and system jobs get null.
	 */
	@Nullable
	OperationContextId updateStatusRunning(j id, Instant scheduledFor) {
		boolean useOperation;
		try (ScheduledJobLock ignored = lockJob(id)) {
			ScheduledJobDescriptor lockJob =
					worksetStorage.get(id);

			if (lockJob == null || lockJob.getStatus() != ScheduledJobStatus.PENDING) {
				throw new G5InterruptedException();
			}
			LOGGER.debug("action=SET_RUNNING,job={},scheduledFor={}", id, scheduledFor.atZone(ZoneId.systemDefault()));
			worksetStorage.updateStatusRunning(id, scheduledFor);
			useOperation = !lockJob.isSystem();
		}
		return useOperation ? startOperation(id) : null;
	}

	/**
	 * Reads the entry again instead of trusting a caller's copy, because
	 * updateStatusAndStartTimeInLock may just have changed or removed it. Missing or non-PENDING
	 * entries yield null. With enableRunning, the entry is passed to schedulerService.schedule
	 * together with this service; otherwise only its descriptor is returned.
	 */
	@Nullable
	private f scheduleTask(j id, boolean enableRunning) {
		ScheduledJobDescriptor realJob = worksetStorage.get(id);
		Instant scheduledFor = realJob == null ? null : realJob.getScheduledFor();
		if (realJob == null) {
			LOGGER.debug("action=SKIP_SCHEDULE_UNKNOWN,id={},scheduledFor={}",
					id, "null");
			return null;
		}
		if (realJob.getStatus() != ScheduledJobStatus.PENDING) {
			return null;
		}
		try {
			assert scheduledFor != null;
			if (enableRunning) {
				f description = schedulerService.schedule(realJob, this);
				LOGGER.debug("action=DO_SCHEDULE,id={},scheduledFor={}",
						realJob.getId(), realJob.getScheduledFor().atZone(ZoneId.systemDefault()));
				return description;
			} else {
				LOGGER.debug("action=NO_SCHEDULE,id={},scheduledFor={}",
						realJob.getId(), realJob.getScheduledFor().atZone(ZoneId.systemDefault()));
				return realJob.asDescriptor();
			}
		} catch (ISchedulerService.ScheduleException e) {
			// A scheduler failure is recorded as a SYSTEM_ERROR result with zero durations, logged
			// only for non-system jobs.
			LOGGER.debug(String.format("action=SCHEDULER_EXCEPTION,job=%s", realJob.getId()), e.getCause());

			k errorReport = systemErrorResult(realJob, e.getMessage(),
					Duration.ZERO, Duration.ZERO);

			if (!realJob.isSystem()) {
				logResult(errorReport, null);
			}
			resultsStorage.addResult(errorReport, realJob.getResultsKeeping());

			// The CANCELLING status exists only in the returned descriptor; the stored entry keeps
			// its PENDING status.
			return ScheduledJobDescriptor.create(realJob)
					.withStatus(ScheduledJobStatus.CANCELLING)
					.build()
					.asDescriptor();
		}
	}
	//</editor-fold>

	//<editor-fold desc="OnStart and repeaters">

	/**
	 * Starts the job scheduling when an application starts.
	 * Sets the job status to PENDING and starts analysis.
	 *
	 * @param systemJobDescriptors Set of system job descriptors
	 * @param enableScheduling     Whether scheduling is enabled
	 */
	public synchronized void recoverJobs(Set<p> systemJobDescriptors, boolean enableScheduling) {
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
			// Returns at once while scheduling is enabled, so only the first call after startup or
			// after disable does any work.
			if (isEnabled.get()) {
				return;
			}
			// The write lock keeps publish, update, cancel, suspend and resume waiting until
			// recovery ends. isRecovering lets retries triggered during recovery reach the
			// scheduler.
			recoverLock.writeLock().lock();
			isRecovering.set(true);
			try {
				doRecoverJobs(systemJobDescriptors, enableScheduling);
			} finally {
				isRecovering.set(false);
				recoverLock.writeLock().unlock();
			}

			// The flag is set only after the lock is released. When enableScheduling is false the
			// service stays disabled, and a later call recovers again.
			isEnabled.set(enableScheduling);

			if (enableScheduling) {
				EventInfo info = new EventInfo(EventName.single(SCHEDULED_JOBS_ENABLED_NAME), EventImportance.GENERAL);
				eventLog.register(info);
			}
		}
	}

	/**
	 * Rebuilds the workset after startup. Saved state files are replayed first. Each stored job is
	 * then refreshed from its declared system descriptor, or dropped if it is a system job no
	 * longer declared. PENDING jobs are rescheduled with recovery semantics, and CANCELLING jobs
	 * get a CANCELLED result and a new start. RUNNING jobs are recorded as system errors and
	 * retried as failures, and INTERRUPTED jobs are retried as failures. Declared system jobs
	 * missing from the workset are added last.
	 */
	private void doRecoverJobs(Set<p> systemJobDescriptors, boolean enableScheduling) {
		LOGGER.debug("action=RECOVER_BEGIN");

		// Collectors.toMap throws IllegalStateException on duplicate keys, so two declared
		// descriptors with the same p::j key make the whole recovery fail.
		this.systemJobDescriptors = StreamSupport.stream(systemJobDescriptors).collect(
				Collectors.toMap(p::j, d -> d));

		// Saved files are replayed before the snapshot below is taken, so their workset changes
		// are visible to it.
		recoverSavedJobs();

		// A snapshot of the workset; changes made inside the loop are not read back into it.
		Map<j, ScheduledJobDescriptor> currentContent =
				StreamSupport.stream(worksetStorage.getAll())
						.collect(Collectors.toMap(ScheduledJobDescriptor::getId, d -> d));

		for (ScheduledJobDescriptor found : currentContent.values()) {

			boolean shouldRunHandler = false;
			k rescheduleReason = null;

			try (ScheduledJobLock ignored = lockJob(found.getId())) {

				// May be job was removed from class path
				p systemJobDescriptor = this.systemJobDescriptors.get(found.getId());
				// A declared system job is rebuilt from its stored entry and current descriptor,
				// then written back in place of the stored entry.
				if (systemJobDescriptor != null) {
					found = ScheduledJobDescriptor.create(found, systemJobDescriptor,
							timeService.now()).build();
					worksetStorage.remove(found.getId());
					worksetStorage.add(found);
				}

				// A stored system job with no declared descriptor is deleted together with all of
				// its stored results.
				if (found.isSystem() && systemJobDescriptor == null) {
					worksetStorage.remove(found.getId());
					resultsStorage.removeResults(found.getId());
					continue;
				}

				switch (found.getStatus()) {
					// Suspended jobs keep their state and are not scheduled.
					case SUSPENDED:
						break;
					case PENDING:
						LOGGER.debug("action=RECOVER_PENDING_BEGIN,id={}@{}", found.getId(), found.hashCode());
						// Recomputes the next start with isRecover set, keeping counters and last
						// execution data. scheduleTask runs only when the entry was kept rather
						// than removed as finished.
						if (updateStatusAndStartTimeInLock(found, null,
								found.getFailCounter(),
								found.getSuccessCounter(),
								true,
								found.getLastExecutionDuration(),
								found.getLastExecutionError())) {
							scheduleTask(found.getId(), enableScheduling);
						}

						LOGGER.debug("action=RECOVER_PENDING_END,id={}@{}", found.getId(), found.hashCode());
						break;
					case CANCELLING:
						LOGGER.debug("action=RECOVER_CANCELLING_BEGIN,id={}@{}", found.getId(), found.hashCode());

						// A cancellation cut short by the restart is completed by recording a
						// CANCELLED result. The start is then recomputed with the last duration
						// and error cleared.
						k restartCancelled = cancelledResult(found,
								Duration.ZERO,
								Duration.ZERO);

						if (!found.isSystem()) {
							logResult(restartCancelled, null);
						}
						resultsStorage.addResult(restartCancelled, found.getResultsKeeping());

						if (updateStatusAndStartTimeInLock(found, null, found.getFailCounter(),
								found.getSuccessCounter(), false, null, null)) {
							scheduleTask(found.getId(), enableScheduling);
						}

						LOGGER.debug("action=RECOVER_CANCELLING_END,id={}@{}", found.getId(), found.hashCode());

						break;
					case RUNNING:
						LOGGER.debug("action=RECOVER_RUNNING_BEGIN,id={}@{}", found.getId(), found.hashCode());
						// A run in progress when the application stopped counts as a failure: a
						// SYSTEM_ERROR result is stored, and rescheduleOnFail increments the fail
						// counter and applies the repeat-on-fail policy.
						rescheduleReason = systemErrorResult(found,
								SCHEDULED_JOB_WAS_INTERRUPTED_UNEXPECTEDLY, Duration.ZERO, Duration.ZERO);

						if (!found.isSystem()) {
							logResult(rescheduleReason, null);
						}
						resultsStorage.addResult(rescheduleReason, found.getResultsKeeping());

						// May be interrupted application
						shouldRunHandler = rescheduleOnFail(found, null, SCHEDULED_JOB_WAS_INTERRUPTED_UNEXPECTEDLY);
						LOGGER.debug("action=RECOVER_RUNNING_END,id={}@{}", found.getId(), found.hashCode());
						break;
					case INTERRUPTED:
						// Reuses the last stored result when it is already INTERRUPTED; otherwise
						// builds one without storing it. Either way it only serves as the argument
						// for the last-repeat handler.
						k lastResult = resultsStorage.b(found.getId());
						if (lastResult == null ||
								lastResult.M() != ScheduledJobResultStatusDto.INTERRUPTED) {
							lastResult = interruptedResult(found,
									Duration.ZERO, Duration.ZERO);
						}
						LOGGER.debug("action=RECOVER_INTERRUPTED_BEGIN,id={}@{}", found.getId(), found.hashCode());
						rescheduleReason = lastResult;
						shouldRunHandler = rescheduleOnFail(found, null, SCHEDULED_JOB_WAS_INTERRUPTED);
						LOGGER.debug("action=RECOVER_INTERRUPTED_END,id={}@{}", found.getId(), found.hashCode());
						break;
					default:
						throw new IllegalStateException();
				}
			}
			// The handler is called after the job lock is released.
			if (shouldRunHandler) {
				callOnLastRepeatErrorHandler(found, rescheduleReason, null);
			}
		}
		// A declared system job counts as new when its key is absent from the snapshot taken
		// before the loop.
		for (Map.Entry<j, p> systemJob : this.systemJobDescriptors.entrySet()) {
			if (!currentContent.containsKey(systemJob.getKey())) {

				// May be if a new system job was added to classpath
				ScheduledJobDescriptor found =
						ScheduledJobDescriptor.create(applicationId, systemJob.getValue(), timeService.now()).build();

				// The new entry is stored before its start is computed, with both counters
				// starting at 0 and without recovery semantics.
				try (ScheduledJobLock ignored = lockJob(found.getId())) {
					LOGGER.trace("action=NEW_SYSTEM_JOB_BEGIN,id={}@{}", found.getId(), found.hashCode());
					worksetStorage.add(found);
					// A job that starts suspended stays suspended and is not scheduled.
					if (found.getStatus() != ScheduledJobStatus.SUSPENDED
							&& updateStatusAndStartTimeInLock(found, null, 0, 0, false, null, null)) {
						scheduleTask(found.getId(), enableScheduling);
					}
					LOGGER.trace("action=NEW_SYSTEM_JOB_END,id={}@{}", found.getId(), found.hashCode());
				}
			}
		}

		LOGGER.debug("action=RECOVER_END,enabled={}", enableScheduling);
	}

	/**
	 * Takes an exclusive lock on the id in the lock manager, scoped to this application. Every
	 * caller in this class releases it with try-with-resources.
	 */
	ScheduledJobLock lockJob(j id) {
		return ScheduledJobLock.lockExclusive(lockManager, id, applicationId);
	}

	/**
	 * Reschedules a single PENDING job with recovery semantics and passes it to the scheduler even
	 * when isEnabled is false. Missing or non-PENDING entries are ignored. This method does not
	 * take the recovery lock, but it shares the monitor with recoverJobs, so the two cannot
	 * overlap.
	 */
	public synchronized void scheduleJob(j id) {
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
			LOGGER.debug("action=SCHEDULE_BEGIN");

			try {
				ScheduledJobDescriptor found = worksetStorage.get(id);
				if (found == null || found.getStatus() != ScheduledJobStatus.PENDING) {
					return;
				}
				try (ScheduledJobLock ignored2 = lockJob(found.getId())) {

					LOGGER.debug("action=SCHEDULE_PARTICULAR_PENDING_BEGIN,id={}@{}", found.getId(), found.hashCode());
					if (updateStatusAndStartTimeInLock(found, null,
							found.getFailCounter(),
							found.getSuccessCounter(),
							true,
							found.getLastExecutionDuration(),
							found.getLastExecutionError())) {
						scheduleTask(found.getId(), true);
					}

					LOGGER.debug("action=SCHEDULE_PARTICULAR_PENDING_END,id={}@{}", found.getId(), found.hashCode());
				}
			} finally {
				LOGGER.debug("action=SCHEDULE_END");
			}
		}
	}

	/**
	 * Reads job from storage.
	 *
	 * @param jobId Id of job
	 * @return Descriptor of specified job
	 */
	@Nullable
	public ScheduledJobDescriptor get(j jobId) {
		// A null id is rejected; any other id returns the stored entry or null.
		if (jobId == null) throw new IllegalArgumentException("id");

		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
			return worksetStorage.get(jobId);
		}

	}

	/**
	 * Updates job status to pending and schedules next start if needed.
	 *
	 * @param jobForStart        ScheduledJobDescriptor
	 * @param rescheduleTo       Rescheduling instant
	 * @param errorCount         Current error counter
	 * @param successCount       Current success counter
	 * @param isRecover          True, if job should be rescheduled when application starts
	 * @param executionDuration  Job execution duration
	 * @param executionException Job execution exception dump
	 * @return True, if the job was rescheduled, false if it hasn't scheduled schedules or it has finished
	 */
	private boolean updateStatusAndStartTimeInLock(ScheduledJobDescriptor jobForStart,
												   @Nullable Instant rescheduleTo,
												   int errorCount,
												   int successCount,
												   boolean isRecover,
												   @Nullable Duration executionDuration,
												   @Nullable String executionException) {
		// With next as the time from b.a and retry as rescheduleTo: if both are null and a PENDING
		// job has no schedules, it stays pending at its stored time or now. If both are null
		// otherwise, the entry is removed and false is returned. Retry alone keeps errorCount.
		// Next alone resets the fail count to 0. When both exist, the earlier time wins: a retry
		// at 10:05 with next at 11:00 gives 10:05, a retry at 12:00 gives 11:00.
		Instant lastStarted = jobForStart.getStartedAt();
		Instant now = timeService.now();


		if (LOGGER.isDebugEnabled()) {
			String schedules = StreamSupport.stream(jobForStart.getSchedules())
					.map(b::toString)
					.collect(Collectors.joining(","));

			LOGGER.debug("action=RESCHEDULE_BEGIN,job={}@{},now={},lastStarted={},isRecovering={},byStrategy={},schedules={}",
					jobForStart.getId(),
					jobForStart.hashCode(),
					now.atZone(ZoneId.systemDefault()),
					lastStarted == null ? null : lastStarted.atZone(ZoneId.systemDefault()),
					isRecover,
					rescheduleTo,
					schedules);
		}

		// The next schedule time is derived from now, the last start, the schedules and the
		// isRecover flag passed through unchanged.
		Instant nextByScheduleTime = b.a(now, jobForStart.getStartedAt(),
				jobForStart.getSchedules(), isRecover);

		if (nextByScheduleTime == null && rescheduleTo == null) {
			if (jobForStart.getSchedules().isEmpty() &&
					jobForStart.getStatus() == ScheduledJobStatus.PENDING) {
				// A one-shot pending job keeps its planned time; without one it becomes due
				// immediately.
				Instant scheduleInstant = jobForStart.getScheduledFor() != null ?
						jobForStart.getScheduledFor() : now;
				worksetStorage.updateStatusPending(jobForStart.getId(),
						errorCount,
						jobForStart.getSuccessCounter(),
						scheduleInstant,
						executionDuration,
						executionException);
				LOGGER.debug("action=RESCHEDULE_END,job={}@{},STATE=SCHEDULED_NO_SCHEDULE,scheduledFor={}",
						jobForStart.getId(),
						jobForStart.hashCode(),
						scheduleInstant.atZone(ZoneId.systemDefault()));
				return true;
			} else {
				// Anything else without a next time is finished, such as a scheduled job whose
				// schedules yield no further start. The entry is deleted and callers skip
				// scheduleTask.
				worksetStorage.remove(jobForStart.getId());
				LOGGER.debug("action=RESCHEDULE_END,job={}@{},STATE=ABANDONED", jobForStart.getId(), jobForStart.hashCode());
				return false;
			}
		}


		// Only a retry time exists, so the current error count is kept for the repeat policy.
		if (nextByScheduleTime == null) {

			worksetStorage.updateStatusPending(jobForStart.getId(),
					errorCount,
					successCount,
					rescheduleTo,
					executionDuration,
					executionException);

			LOGGER.debug("action=RESCHEDULE_END,job={}@{},STATE=SCHEDULED_BY_STRATEGY,scheduledFor={}",
					jobForStart.getId(),
					jobForStart.hashCode(),
					rescheduleTo.atZone(ZoneId.systemDefault()));
			return true;
		}


		// A schedule-only start stores a fail count of 0. So when rescheduleOnFail gets no retry
		// time because repeats are exhausted, the next regular run starts from 0 failures.
		if (rescheduleTo == null) {
			worksetStorage.updateStatusPending(jobForStart.getId(),
					0,
					successCount,
					nextByScheduleTime,
					executionDuration,
					executionException);
			LOGGER.debug("action=RESCHEDULE_END,job={}@{},STATE=SCHEDULED_BY_SCHEDULE,scheduledFor={}",
					jobForStart.getId(),
					jobForStart.hashCode(),
					nextByScheduleTime.atZone(ZoneId.systemDefault()));
			return true;
		}

		// A retry equal to the schedule time is not before it, so that case falls through to the
		// schedule time below.
		if (rescheduleTo.isBefore(nextByScheduleTime)) {
			worksetStorage.updateStatusPending(jobForStart.getId(),
					errorCount,
					successCount,
					rescheduleTo,
					executionDuration,
					executionException);
			LOGGER.debug("action=RESCHEDULE_END,job={}@{},STATE=SCHEDULED_BY_STRATEGY,scheduledFor={}",
					jobForStart.getId(),
					jobForStart.hashCode(),
					rescheduleTo.atZone(ZoneId.systemDefault()));
			return true;
		}

		// The schedule time is earlier or equal. Unlike the schedule-only case above, the error
		// count passed in is kept.
		worksetStorage.updateStatusPending(jobForStart.getId(),
				errorCount, successCount,
				nextByScheduleTime,
				executionDuration,
				executionException);

		LOGGER.debug("action=RESCHEDULE_END,job={}@{},STATE=SCHEDULED_BY_SCHEDULE,scheduledFor={}",
				jobForStart.getId(),
				jobForStart.hashCode(),
				nextByScheduleTime.atZone(ZoneId.systemDefault()));
		return true;
	}

	/**
	 * Updates job status to pending and schedules next start if needed,
	 * increments error counter.
	 *
	 * @param job                Scheduled job
	 * @param executionDuration  Job execution duration
	 * @param executionException Job execution exception dump
	 * @return True if no more repeats follow and the last repeat error handler should be called
	 */
	private boolean rescheduleOnFail(ScheduledJobDescriptor job,
									 @Nullable Duration executionDuration,
									 @Nullable String executionException) {
		// Asks the repeat-on-fail policy for a retry with the incremented counter; a job with 2
		// failures asks for repeat 3. A null retry time means no repeat:
		// updateStatusAndStartTimeInLock then falls back to the schedule or removes the job. The
		// handler flag is true only when there is no retry and an on-last-repeat-error handler is
		// set.
		LOGGER.debug("action=RESCHEDULE_ON_FAIL_BEGIN,job={}@{}", job.getId(), job.hashCode());
		int newCount = job.getFailCounter() + 1;
		Instant now = timeService.now();
		Instant newSchedule = job.getRepeatsOnFail().a(now, newCount);

		updateStatusAndStartTimeInLock(
				job,
				newSchedule,
				job.getFailCounter() + 1,
				job.getSuccessCounter(),
				false,
				executionDuration,
				executionException);

		boolean shouldRunHandler = newSchedule == null && job.getOnLastRepeatError() != null;

		// The return value of updateStatusAndStartTimeInLock is ignored above; scheduleTask reads
		// the entry again and skips a removed job.
		scheduleTask(job.getId(), isEnabled.get() || isRecovering.get());
		LOGGER.debug("action=RESCHEDULE_ON_FAIL_END,job={}@{}", job.getId(), job.hashCode());
		return shouldRunHandler;
	}

	/**
	 * Calls the handler, then calls scheduleTask again for the job. Both callers invoke this after
	 * releasing the job lock.
	 */
	private void callOnLastRepeatErrorHandler(
			ScheduledJobDescriptor job,
			k resultDescription,
			@Nullable OperationContextId contextId) {
		callLastRepeatErrorHandler(job, resultDescription, contextId);
		scheduleTask(job.getId(), isEnabled.get() || isRecovering.get());
		LOGGER.debug("action=RESCHEDULE_ON_FAIL_END,job={}@{}", job.getId(), job.hashCode());
	}

	/**
	 * Initiates handler of last repeat
	 *
	 * @param job               Scheduled job
	 * @param resultDescription Job execution result
	 * @param contextId         Event log operation context id
	 */
	private void callLastRepeatErrorHandler(
			ScheduledJobDescriptor job,
			k resultDescription,
			@Nullable OperationContextId contextId) {
		// Passes application id, job key, handler, result and context id to appengine.a. Any
		// exception is only logged as a warning, so completion handling continues.
		try {
			LOGGER.trace("action=CALL_LAST_REPEAT_ERROR_HANDLER_BEGIN,job={}@{},handler={}",
					job.getId(),
					job.hashCode(),
					job.getOnLastRepeatError());
			appengine.a(
					applicationId, job.getId().I(), job.getOnLastRepeatError(), resultDescription,
					contextId);
			LOGGER.trace("action=CALL_LAST_REPEAT_ERROR_HANDLER_END,job={}@{},handler={}",
					job.getId(),
					job.hashCode(),
					job.getOnLastRepeatError());
		} catch (Exception e) {
			LOGGER.warn("action=CALL_LAST_REPEAT_ERROR_HANDLER_ERROR,job={}@{},exception={}", job.getId(),
					job.hashCode(),
					e.getMessage());
		}
	}

	/**
	 * Records a successful run under the job lock: stores a SUCCEEDED result, logged unless the
	 * job is a system job, then reads the entry back and reschedules it through the
	 * repeat-on-success policy. A results or workset storage failure writes the state to a file
	 * for replay and stops handling. The event log operation is finished in every case, including
	 * the early returns.
	 */
	void handleSuccess(ScheduledJobDescriptor job, IBackgroundJobFuture.CompletionEvent backgroundResult) {
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
			LOGGER.debug("action=HANDLE_SUCCESS_BEGIN,job={}@{}", job.getId(), job.hashCode());
			try {
				try (ScheduledJobLock ignored2 = lockJob(job.getId())) {
					k resultDescription = succeededResult(job, backgroundResult);

					if (!job.isSystem()) {
						logResult(resultDescription, backgroundResult.getOperationContextId());
					}

					try {
						// The saved state carries isSuccess true and the result, so replay first
						// stores the result and then reschedules.
						resultsStorage.addResult(resultDescription, job.getResultsKeeping());
					} catch (StorageException e) {
						saveJobToFile(
								FailedStorage.RESULT,
								job,
								true,
								resultDescription,
								null
						);
						return;
					}

					ScheduledJobDescriptor realJob;

					// The stored entry, not the descriptor captured when the run started, drives
					// rescheduling, because it may have been replaced or suspended during the run.
					try {
						realJob = worksetStorage.get(job.getId());
					} catch (StorageException e) {
						saveJobToFile(FailedStorage.WORKSET,
								job,
								true,
								null,
								null
						);
						return;
					}

					// A job removed meanwhile, for example cancelled while it had no schedules,
					// needs no rescheduling.
					if (realJob == null) {
						return;
					}

					updateStatusAndScheduleOnSuccess(realJob, backgroundResult.getExecutionDuration());
				}
			} finally {
				LOGGER.debug("action=HANDLE_SUCCESS_END,job={}@{}", job.getId(), job.hashCode());
				finishOperation(backgroundResult.getOperationContextId());
			}
		}
	}

	/**
	 * Asks the repeat-on-success policy for a next start using the incremented success counter; a
	 * job with 2 successes asks for repeat 3. A suspended job is left untouched. When rescheduled,
	 * the fail counter becomes 0 and the incremented success counter is stored. A workset failure
	 * is saved to a file instead of propagating.
	 */
	private void updateStatusAndScheduleOnSuccess(ScheduledJobDescriptor job, @Nullable Duration executionDuration) {
		int successCount = job.getSuccessCounter() + 1;
		Instant now = timeService.now();
		Instant newSchedule = job.getRepeatsOnSuccess().a(now, successCount);
		if (job.getStatus() != ScheduledJobStatus.SUSPENDED) {
			try {
				if (updateStatusAndStartTimeInLock(job, newSchedule,
						0,
						job.getSuccessCounter() + 1,
						false,
						executionDuration,
						null)) {
					scheduleTask(job.getId(), isEnabled.get() || isRecovering.get());
				}
			} catch (StorageException e) {
				saveJobToFile(FailedStorage.WORKSET,
						job,
						true,
						null,
						null
				);
			}
		}
	}

	/**
	 * Handles a failed run. CANCELLATION and INTERRUPTED kinds return without recording anything;
	 * interruptJobInLock, used by cancel, update and publish, stores its own CANCELLED result.
	 * HANDLER_NOT_FOUND records the error and deletes the job with no retries. Other errors record
	 * it and, unless the job is suspended, apply the repeat-on-fail policy. The handler runs after
	 * the lock is released, and the operation is finished in every case.
	 */
	void handleFail(ScheduledJobDescriptor job, IBackgroundJobFuture.CompletionEvent backgroundResult) {
		BackgroundJobError error = backgroundResult.getError();
		// An error is required here; the background event must carry one.
		G5Preconditions.checkArgumentNotNull(error);

		try {
			if (error.getKind() == BackgroundJobError.Kind.CANCELLATION) {
				LOGGER.debug("action=EXECUTION_CANCELED,job={}@{}", job.getId(), job.hashCode());
				return;
			}
			if (error.getKind() == BackgroundJobError.Kind.INTERRUPTED) {
				LOGGER.debug("action=EXECUTION_INTERRUPTED,job={}@{}", job.getId(), job.hashCode());
				return;
			}

			boolean shouldRunHandler = false;
			k lastRepeatParameters = null;

			try (ScheduledJobLock ignored = lockJob(job.getId())) {
				if (error.getKind() == BackgroundJobError.Kind.HANDLER_NOT_FOUND) {

					try {
						lastRepeatParameters = storeError(job, backgroundResult);
					} catch (StorageException e) {
						// storeError has already saved the state to a file before rethrowing, so
						// handling just stops.
						return;
					}

					try {
						worksetStorage.remove(job.getId());
					} catch (StorageException e) {
						// A saved state with isSuccess false and HANDLER_NOT_FOUND makes replay
						// remove the job again.
						saveJobToFile(FailedStorage.WORKSET,
								job,
								false,
								null,
								error.getKind()
						);
						return;
					}

					shouldRunHandler = false;
					LOGGER.debug("action=REMOVE_WRONG_HANDLER,job={}@{},STATE=ABANDONED", job.getId(), job.hashCode());
				} else {
					try {
						lastRepeatParameters = storeError(job, backgroundResult);
					} catch (StorageException e) {
						return;
					}
					try {
						// The stored entry is read only to check that it exists and is not
						// suspended. rescheduleOnFail works from the descriptor passed in, using
						// that descriptor's counters.
						ScheduledJobDescriptor realJob = worksetStorage.get(job.getId());
						if (realJob == null) return;
						if (realJob.getStatus() != ScheduledJobStatus.SUSPENDED) {
							shouldRunHandler = rescheduleOnFail(job,
									backgroundResult.getExecutionDuration(),
									error.getMessage());
						}
					} catch (StorageException e) {
						saveJobToFile(FailedStorage.WORKSET, job, false, null, error.getKind());
						return;
					}
				}
			}

			if (shouldRunHandler) {
				callOnLastRepeatErrorHandler(job, lastRepeatParameters, backgroundResult.getOperationContextId());
			}

		} finally {
			finishOperation(backgroundResult.getOperationContextId());
		}
	}
	
	/**
	 * Builds, logs and stores the result for an error event. INTERRUPTED becomes an interrupted
	 * result, EXECUTION and HANDLER_NOT_FOUND become application errors, and any other kind except
	 * CANCELLATION becomes a system error. logResult is called here without an isSystem check.
	 * Returns null for a null error or CANCELLATION.
	 */
	@Nullable
	k storeError(ScheduledJobDescriptor job, IBackgroundJobFuture.CompletionEvent backgroundResult) {

		BackgroundJobError error = backgroundResult.getError();
		if (error == null) return null;

		k lastRepeatParameters = null;

		try {
			if (error.getKind() == BackgroundJobError.Kind.INTERRUPTED) {
				lastRepeatParameters = interruptedResult(job,
						backgroundResult.getExecutionDuration(),
						backgroundResult.getWaitedDuration());
				logResult(lastRepeatParameters, backgroundResult.getOperationContextId());
				resultsStorage.addResult(lastRepeatParameters, job.getResultsKeeping());
			} else if (error.getKind() == BackgroundJobError.Kind.EXECUTION
					|| error.getKind() == BackgroundJobError.Kind.HANDLER_NOT_FOUND) {
				// No repeats on handler not found
				lastRepeatParameters = applicationErrorResult(job, backgroundResult);
				logResult(lastRepeatParameters, backgroundResult.getOperationContextId());
				resultsStorage.addResult(lastRepeatParameters, job.getResultsKeeping());
			} else if (error.getKind() != BackgroundJobError.Kind.CANCELLATION) {
				lastRepeatParameters = systemErrorResult(job, error.getFullMessage(),
						backgroundResult.getExecutionDuration(),
						backgroundResult.getWaitedDuration());

					logResult(lastRepeatParameters, backgroundResult.getOperationContextId());

				resultsStorage.addResult(lastRepeatParameters, job.getResultsKeeping());
			}
			return lastRepeatParameters;
		} catch (StorageException e) {
			saveJobToFile(FailedStorage.RESULT,
					job,
					false,
					lastRepeatParameters,
					error.getKind()
			);
			// The state, with whatever result was built, has just been written to a file;
			// rethrowing makes the caller stop.
			throw e;
		}
	}
	//</editor-fold>

	//<editor-fold desc="Update">

	/**
	 * Updates job in running application.
	 * If job is in execution state, interrupts it and waits for it to finish.
	 *
	 * @param job Parameters for update
	 * @return Updated scheduled job descriptor
	 */
	@Override
	public f a(n job) {
		// A null command is rejected before waiting; the update runs under the recovery read lock.
		if (job == null) throw new IllegalArgumentException("command");
		return waitUntilRecoverCompleteAndDo(job.j(), () -> doUpdateJob(job));
	}

	/**
	 * Replaces a stored job with new parameters under the job lock. The new descriptor keeps the
	 * old id, background job, publication strategy and description; a suspended job stays
	 * SUSPENDED and any other becomes PENDING. A missing job yields null. A system job whose
	 * declared descriptor has aa() false is refused with SystemJobModificationException.
	 */
	private f doUpdateJob(n job) {
		if (job == null) {
			throw new IllegalArgumentException("command");
		}

		LOGGER.debug("action=UPDATE_BEGIN,job={}@{}", job.j(), job.hashCode());
		try (ScheduledJobLock ignored = lockJob(job.j())) {
			ScheduledJobDescriptor updatedScheduledJob =
					worksetStorage.get(job.j());

			if (updatedScheduledJob == null) {
				return null;
			}

			if (updatedScheduledJob.isSystem() &&
					!systemJobDescriptors.get(updatedScheduledJob.getId()).aa()) {
				throw new SystemJobModificationException();
			}

			// The old entry is marked CANCELLING before interruption, so updateStatusRunning
			// rejects a run that tries to start meanwhile.
			worksetStorage.updateStatusCancelling(updatedScheduledJob.getId());

			Instant scheduleOnce;
			Instant now = timeService.now();

			// Without schedules the job runs once after job.A(): an A() of 30 seconds at 10:00:00
			// gives 10:00:30. With schedules, the first start comes from b.a with no previous
			// start.
			if (job.E().isEmpty()) {
				scheduleOnce = now.plusMillis(job.A().toMillis());
			} else {
				scheduleOnce = b.a(now, null, job.E(), false);
			}

			// System jobs get the fixed keeping strategy keeping.d.ah instead of the requested
			// job.x().
			ScheduledJobDescriptor newScheduledJob = ScheduledJobDescriptor.create(
					applicationId,
					updatedScheduledJob.getId(),
					job.z(),
					updatedScheduledJob.getBackgroundJobDescriptor(),
					job.q(),
					job.B(),
					updatedScheduledJob.getPublicationStrategy(),
					updatedScheduledJob.getDescription(),
					job.E(),
					job.y())
					.withKeepStrategy(updatedScheduledJob.isSystem() ?
							com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.d.ah : job.x())
					.withScheduledFor(scheduleOnce)
					.withStatus(updatedScheduledJob.getStatus() == ScheduledJobStatus.SUSPENDED ?
							ScheduledJobStatus.SUSPENDED : ScheduledJobStatus.PENDING)
					.build();
			// Interruption happens after the new descriptor is built and before the old entry is
			// removed, so the CANCELLED result is recorded against the old entry.
			interruptJobInLock(updatedScheduledJob, "UPDATING");

			worksetStorage.remove(updatedScheduledJob.getId());
			worksetStorage.add(newScheduledJob);

			boolean isScheduled = false;
			// Only a job that has schedules and is not suspended recomputes its start and reaches
			// scheduleTask. A one-shot job is stored with scheduleOnce and is not handed to the
			// scheduler in this method.
			if (newScheduledJob.getSchedules().size() != 0
					&& newScheduledJob.getStatus() != ScheduledJobStatus.SUSPENDED) {
				isScheduled = updateStatusAndStartTimeInLock(newScheduledJob, null,
						newScheduledJob.getFailCounter(), newScheduledJob.getSuccessCounter(),
						false, newScheduledJob.getLastExecutionDuration(),
						newScheduledJob.getLastExecutionError());
			}

			if (isScheduled) {
				scheduleTask(newScheduledJob.getId(), isEnabled.get());
			}

			LOGGER.debug("action=UPDATE_INTERRUPTED_JOB_END,job={}", updatedScheduledJob.getId());

			return newScheduledJob.asDescriptor();
		} catch (SystemJobModificationException | ScheduledJobPublishException e) {
			throw e;
		} catch (Exception e) {
			throw new ScheduledJobPublishException(
					IMessageList.INSTANCE.unexpectedJobError(job.j().I(), e.getMessage()),
					e
			);
		} finally {
			LOGGER.debug("action=UPDATE_END,job={}@{}", job.j(), job.hashCode());
		}
	}
	//</editor-fold>

	//<editor-fold desc="Cancel">
	@Override
	public void c(j id) {
		// Cancellation has no result, so the supplier returns null.
		waitUntilRecoverCompleteAndDo(id, () -> {
			doCancelJob(id);
			return null;
		});
	}

	/**
	 * Cancels data processor job instance.
	 * If job is in execution state, interrupts it and waits for it to finish.
	 *
	 * @param id Id of job instance
	 */
	private void doCancelJob(j id) {
		// Marks the job CANCELLING and interrupts any run. A job without schedules is then
		// removed. A scheduled, non-suspended job is set back to PENDING at a recomputed start, or
		// removed if none follows. A suspended job is set back to SUSPENDED. A missing job is
		// ignored.
		LOGGER.debug("action=CANCEL_JOB_BEGIN,job={}", id);
		try (ScheduledJobLock ignored = lockJob(id)) {
			ScheduledJobDescriptor found = worksetStorage.get(id);
			if (found == null) {
				LOGGER.debug("action=CANCEL_UNEXISTING_JOB_END,job={}", id);
				return;
			}

			worksetStorage.updateStatusCancelling(id);

			interruptJobInLock(found, "CANCELLING");

			LOGGER.debug("action=CANCEL_INTERRUPTED_JOB_BEGIN,job={}", id);
			// found was read before the CANCELLING update, so these checks see the earlier status.
			if (found.getSchedules().size() == 0) {
				worksetStorage.remove(id);
				LOGGER.debug("action=CANCEL_INTERRUPTED_JOB_BEGIN,job={}", id);
			} else if (found.getStatus() != ScheduledJobStatus.SUSPENDED) {
				updateStatusAndStartTimeInLock(found, null,
						found.getFailCounter(), found.getSuccessCounter(),
						false, null, null);
			} else {
				worksetStorage.updateStatusSuspended(found.getId());
			}
			LOGGER.debug("action=CANCEL_INTERRUPTED_JOB_END,job={}", id);
		} catch (SystemJobModificationException | ScheduledJobPublishException e) {
			throw e;
		} catch (Exception e) {
			throw new ScheduledJobPublishException(
					IMessageList.INSTANCE.unexpectedJobError(id.I(), e.getMessage()),
					e
			);
		} finally {
			LOGGER.debug("action=CANCEL_JOB_END,job={}", id);
		}
	}
	//</editor-fold>

	//<editor-fold desc="Suspend">

	/**
	 * Suspends data processor job instance.
	 *
	 * @param id Id of job instance
	 * @return Descriptor of suspended data processor job instance
	 */
	@Nullable
	@Override
	public f d(j id) {
		return waitUntilRecoverCompleteAndDo(id, () -> doSuspendJob(id));
	}

	@Nullable
	private f doSuspendJob(j id) {
		// Suspends under the job lock. A system job may be suspended only when its declared
		// descriptor has Z() true. A job with no schedules, or one already suspended, is returned
		// unchanged.
		try (ScheduledJobLock ignored = lockJob(id)) {
			ScheduledJobDescriptor found = worksetStorage.get(id);
			if (found == null) return null;

			if (found.isSystem() &&
					!systemJobDescriptors.get(found.getId()).Z()) {
				throw new ScheduledJobPublishException(IMessageList.INSTANCE.cantSuspendSystemJob(found.getId().I()));
			}

			if (found.getSchedules().isEmpty() ||
					found.getStatus() == ScheduledJobStatus.SUSPENDED) {
				return found.asDescriptor();
			}

			// The pending run is withdrawn from the scheduler before the status change.
			schedulerService.cancel(found);
			worksetStorage.updateStatusSuspended(id);

			// Read back so the returned descriptor shows the SUSPENDED status.
			found = worksetStorage.get(id);
			return found == null ? null : found.asDescriptor();
		} catch (SystemJobModificationException | ScheduledJobPublishException e) {
			throw e;
		} catch (Exception e) {
			throw new ScheduledJobPublishException(
					IMessageList.INSTANCE.unexpectedJobError(id.I(), e.getMessage()),
					e
			);
		}
	}
	//</editor-fold>

	//<editor-fold desc="Resume and status">

	/**
	 * Resumes data processor job instance.
	 *
	 * @param id Id of job instance
	 * @return Descriptor of resumed data processor job instance
	 */
	@Nullable
	@Override
	public f e(j id) {
		return waitUntilRecoverCompleteAndDo(id, () -> doResumeJob(id));
	}

	@Nullable
	private f doResumeJob(j id) {
		// Only a SUSPENDED entry changes. Its start is recomputed without recovery semantics, and
		// it is scheduled if scheduling is enabled. It is then read again, because the recompute
		// may have removed it, which returns null. Any other status returns the current
		// descriptor.
		try (ScheduledJobLock ignored = lockJob(id)) {
			ScheduledJobDescriptor found = worksetStorage.get(id);
			if (found == null) return null;
			if (found.getStatus() == ScheduledJobStatus.SUSPENDED) {
				LOGGER.debug("action=RESUME_BEGIN,id={}@{}", found.getId(), found.hashCode());
				if (updateStatusAndStartTimeInLock(found, null,
						found.getFailCounter(),
						found.getSuccessCounter(),
						false,
						found.getLastExecutionDuration(),
						found.getLastExecutionError())) {
					scheduleTask(found.getId(), isEnabled.get());
				}
				LOGGER.debug("action=RESUME_END,id={}@{}", found.getId(), found.hashCode());
				found = worksetStorage.get(id);
				return found == null ? null : found.asDescriptor();
			} else {
				return found.asDescriptor();
			}
		} catch (SystemJobModificationException | ScheduledJobPublishException e) {
			throw e;
		} catch (Exception e) {
			throw new ScheduledJobPublishException(
					IMessageList.INSTANCE.unexpectedJobError(id.I(), e.getMessage()),
					e
			);
		}
	}

	/**
	 * Returns current data processor job instance status.
	 *
	 * @param id Id of data processor job instance
	 * @return Descriptor of data processor job instance
	 */
	@Nullable
	@Override
	public f f(j id) {
		// Status reads take the job lock, so they wait for an in-progress change to the same job,
		// but they do not wait for recovery. Any failure, including failure to lock, becomes
		// ScheduledJobReceiveException.
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId);
			 ScheduledJobLock ignored2 = lockJob(id)) {
			ScheduledJobDescriptor found = worksetStorage.get(id);
			return found != null ? found.asDescriptor() : null;
		} catch (Exception e) {
			throw new ScheduledJobReceiveException(IMessageList.INSTANCE.errorReceiveJob(), e);
		}
	}

	@Override
	public Map<String, f> h() {
		Map<String, f> scheduledJobs;
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
			try {
				// Keyed by getId().I() and read without job locks. A duplicate key makes toMap
				// throw, which surfaces as ScheduledJobReceiveException.
				scheduledJobs = StreamSupport.stream(worksetStorage.getAll())
						.collect(Collectors.toMap(
								d -> d.getId().I(),
								ScheduledJobDescriptor::asDescriptor));

			} catch (Exception e) {
				throw new ScheduledJobReceiveException(IMessageList.INSTANCE.errorReceiveJobs(), e);
			}
			return scheduledJobs;
		}
	}
	//</editor-fold>

	public synchronized void disable() {
		// Clearing isEnabled first makes later scheduleTask calls outside recovery return
		// descriptors instead of scheduling, and lets recoverJobs run again.
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
			isEnabled.set(false);
			// Removes all scheduler tasks of this application; workset entries keep their
			// statuses.
			schedulerService.removeTaskForApplication(applicationId);
			try {
				EventInfo info = new EventInfo(EventName.single(SCHEDULED_JOBS_DISABLED_NAME), EventImportance.GENERAL);
				eventLog.register(info);
			} catch (Exception e) {
				LOGGER.warn("EventLog error", e);
			}
		}
	}

	public G5ApplicationId getApplicationId() {
		return applicationId;
	}

	/**
	 * Shares the monitor with recoverJobs and the other synchronized methods, and also holds the
	 * exclusive lock on CLEAN_LOCK_KEY while the results storage is cleaned.
	 */
	public synchronized void cleanup() {
		try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId);
			 ScheduledJobLock ignored2 = ScheduledJobLock.lockExclusive(
					 lockManager,
					 CLEAN_LOCK_KEY,
					 applicationId
			 )) {
			resultsStorage.cleanup();
		}
	}

	/**
	 * Runs the supplier under the recovery read lock. Many callers can share it, but none start
	 * while recoverJobs holds the write lock. If the lock is not obtained within five minutes, or
	 * the wait is interrupted, ScheduledJobPublishException with the interrupted message for the
	 * id is thrown, and the interrupt flag is restored.
	 */
	@Nullable
	private <T> T waitUntilRecoverCompleteAndDo(j id, Supplier<T> supplier) {
		try {
			if (!recoverLock.readLock().tryLock(5, TimeUnit.MINUTES)) {
				throw new ScheduledJobPublishException(IMessageList.INSTANCE.interrupted(id.I()));
			}
			try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
				return supplier.get();
			} finally {
				// The unlock runs only after the lock was acquired, because a failed tryLock
				// throws before this try is entered.
				recoverLock.readLock().unlock();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ScheduledJobPublishException(IMessageList.INSTANCE.interrupted(id.I()));
		}
	}

	/**
	 * Opens a MINOR event log operation tagged with the job key; updateStatusRunning returns its
	 * id.
	 */
	private OperationContextId startOperation(j jobId) {
		EventName name = EventName.single(JOB_OPERATION_NAME);
		EventInfo info = new EventInfo(name, EventImportance.MINOR);
		info.setProperty(JOB_KEY_PROPERTY, jobId.I());
		return eventLog.startOperation(info);
	}

	/**
	 * System jobs have no operation, so a null id is skipped.
	 */
	private void finishOperation(OperationContextId contextId) {
		if (contextId != null) {
			eventLog.finishOperation(contextId);
		}
	}

	/**
	 * Registers a finish event with job key, status name and start time. Durations, scheduled time
	 * and description are added only when non-null.
	 */
	private void logResult(k result, @Nullable OperationContextId contextId) {
		EventName name = EventName.single(JOB_FINISH_EVENT_NAME);
		EventInfo info = new EventInfo(name, EventImportance.MINOR);
		info.setProperty(JOB_KEY_PROPERTY, result.L().I());
		info.setProperty(STATUS_PROPERTY, result.M().name());

		if (result.Q() != null) {
			info.setProperty(EXECUTION_DURATION_PROPERTY, result.Q());
		}

		if (result.R() != null) {
			info.setProperty(WAITED_DURATION_PROPERTY, result.R());
		}

		info.setProperty(STARTED_AT_PROPERTY, result.m());

		if (result.J() != null) {
			info.setProperty(SCHEDULED_AT_PROPERTY, result.J());
		}

		if (result.O() != null) {
			info.setProperty(DESCRIPTION_PROPERTY, result.O());
		}
		// With a context id the event is attached to the job's operation; otherwise it is
		// registered on its own.
		if (contextId != null) {
			eventLog.register(info, contextId);
		} else {
			eventLog.register(info);
		}

	}

	/**
	 * @param errorStorage     In which storage error happened
	 * @param job              Saved job
	 * @param isSuccess        Is job succeeded
	 * @param savedResult      Job result to be saved in results storage
	 * @param backgroundKind   Error background kind
	 * @return Storaged file name
	 */
	@Nullable
	Path saveJobToFile(FailedStorage errorStorage,
					   ScheduledJobDescriptor job,
					   boolean isSuccess,
					   @Nullable k savedResult,
					   @Nullable BackgroundJobError.Kind backgroundKind
	) {
		// Bundles the storage that failed, the descriptor, the success flag, any result and the
		// error kind, so restoreJobFromFile can replay the missing steps.
		JobSavedState state = new JobSavedState(
				errorStorage,
				job,
				isSuccess,
				savedResult,
				backgroundKind);
		Path savePath = null;
		try {
			// A plain file occupying the save path is deleted so the directory can be created in
			// its place.
			if (Files.exists(jobsStateSavePath) && !Files.isDirectory(jobsStateSavePath)) {
				Files.delete(jobsStateSavePath);
			}
			Files.createDirectories(jobsStateSavePath);
			String jobName = JobFilenameHelper.fileNameForJobKey(job.getId().I());
			// createFile throws FileAlreadyExistsException, an IOException, when a file for this
			// job key already exists. The method then returns null, so only one pending state per
			// job key is kept.
			savePath = Files.createFile(jobsStateSavePath.resolve(jobName + SAVED_JOB_EXT));
			// SYNC writes each update through to the storage device before returning.
			try (OutputStream outputStream = Files.newOutputStream(
					savePath,
					StandardOpenOption.TRUNCATE_EXISTING,
					StandardOpenOption.SYNC)
			) {
				ByteString savedBytes = ScheduledSerializationHelper.INSTANCE.serialize(state);
				savedBytes.writeTo(outputStream);
			}
			try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
				LOGGER.debug("action=JOB_SAVE_OK,id={}@{},path={}", job.getId(),
						job.getId().hashCode(), savePath);
			}
		} catch (IOException e) {
			try (Closeable ignored = com.e1c.g5rt.appengine.core.variant.shared.a.a(applicationId)) {
				LOGGER.warn(String.format("action=JOB_SAVE_ERROR,id=%s@%s,path=%s", job.getId(),
						job.getId().hashCode(), savePath), e);
				return null;
			}
		}

		// States saved while the service is neither enabled nor recovering are not queued;
		// recoverSavedJobs lists them from the directory at the next recovery.
		if (isEnabled.get() || isRecovering.get()) {
			// The check of isRestoreScheduled and its update happen under the same monitor as
			// retryJobs, so two saves do not both request a retry.
			synchronized (savedJobs) {
				savedJobs.add(savePath);
				if (!isRestoreScheduled.get()) {
					schedulerService.scheduleRetry(this);
					LOGGER.debug("action=JOB_SAVE_RETRY_SCHEDULED");
				}
				isRestoreScheduled.set(true);
			}
		}

		return savePath;
	}

	/**
	 * Replays queued files. If one fails, the remaining paths stay in savedJobs and another retry
	 * is requested.
	 */
	void retryJobs() {
		LOGGER.debug("action=JOBS_RETRY_BEGIN");
		// This run is the retry that was pending, so none is pending any more.
		isRestoreScheduled.set(false);
		// On failure the remaining files stay queued and a new retry is scheduled.
		if (!restoreJobsFromFiles()) {
			synchronized (savedJobs) {
				if (!isRestoreScheduled.get()) {
					schedulerService.scheduleRetry(this);
					LOGGER.debug("action=JOBS_SAVE_RETRY_SCHEDULED");
				}
				isRestoreScheduled.set(true);
			}
		} else {
			// On success the flag is cleared only if nothing was queued meanwhile; a save during
			// this run keeps its retry request.
			synchronized (savedJobs) {
				if (savedJobs.isEmpty()) {
					isRestoreScheduled.set(false);
				}
			}
		}

		LOGGER.debug("action=JOBS_RETRY_END");
	}

	/**
	 * Queues every entry in the save directory, including states saved while disabled, and replays
	 * them once during recovery. This method does not request a retry when replay fails.
	 */
	private void recoverSavedJobs() {
		if (Files.exists(this.jobsStateSavePath) && Files.isDirectory(this.jobsStateSavePath)) {
			// Listing failures are ignored; whatever was already queued is still replayed.
			try (Stream<Path> entries = Files.list(this.jobsStateSavePath)) {
				this.savedJobs.addAll(entries.collect(java.util.stream.Collectors.toList()));
			} catch (IOException e) {
				// May not exist, it's okay
			}
			if (!this.savedJobs.isEmpty()) {
				restoreJobsFromFiles();
			}
		}
	}

	/**
	 * Replays paths in set iteration order and removes each one that was handled. It stops at the
	 * first failure and returns false, leaving that path and the rest queued. Directories are
	 * skipped and stay in the set.
	 */
	private boolean restoreJobsFromFiles() {
		Iterator<Path> savedJobs = this.savedJobs.iterator();
		while (savedJobs.hasNext()) {
			Path next = savedJobs.next();
			if (!Files.isDirectory(next)) {
				if (restoreJobFromFile(next)) {
					savedJobs.remove();
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns true once the file has been handled and deletion attempted. Unreadable or
	 * undecodable files are deleted without replay. A RESULT state first writes its result. A
	 * success is then rescheduled by the success policy, HANDLER_NOT_FOUND removes the job, and
	 * other failures retry by the fail policy unless the job is suspended or gone.
	 */
	private boolean restoreJobFromFile(Path f) {
		LOGGER.debug("action=JOB_RESTORE_READ_FILE,path={}", f);
		ByteString bytesOrNull = readJobFile(f);
		if (bytesOrNull != null) {
			JobSavedState st = deserializeJobState(bytesOrNull);
			if (st != null) {
				try {
					// WORKSET states carry no result, so only RESULT states write one here.
					if (st.getStorage() == FailedStorage.RESULT && st.getResult() != null) {
						resultsStorage.addResult(st.getResult(), st.getDescriptor().getResultsKeeping());
						LOGGER.debug("action=JOB_RESTORE_RESULT_SAVED,job={}", st.getDescriptor().getId().I());
					}
				} catch (StorageException e) {
					LOGGER.debug("action=JOB_RESTORE_RESULT_FAILED,job={}", st.getDescriptor().getId().I());
					return false;
				}

				try {
					if (st.isSuccess()) {
						updateStatusAndScheduleOnSuccess(st.getDescriptor(), st.getLastExecutionDuration());
					} else {
						if (st.getErrorKind() == BackgroundJobError.Kind.HANDLER_NOT_FOUND) {
							worksetStorage.remove(st.getDescriptor().getId());
						} else {
							ScheduledJobDescriptor realJob = worksetStorage.get(st.getDescriptor().getId());
							// The stored entry is checked for presence and suspension, but
							// rescheduleOnFail uses the saved descriptor and its counters.
							if (realJob != null && realJob.getStatus() != ScheduledJobStatus.SUSPENDED) {
								rescheduleOnFail(st.getDescriptor(), st.getLastExecutionDuration(), st.getErrorMessage());
							}
						}
					}
					LOGGER.debug("action=JOB_RESTORE_JOB_OK,job={}", st.getDescriptor().getId().I());
				} catch (StorageException e) {
					LOGGER.debug("action=JOB_RESTORE_JOB_FAILED,job={}", st.getDescriptor().getId().I());
					// A workset failure during replay returns false so the file stays queued; a
					// new WORKSET state is also attempted.
					saveJobToFile(FailedStorage.WORKSET, st.getDescriptor(), st.isSuccess(), null, st.getErrorKind());
					return false;
				}
			}
		}
		// Reached for replayed files and for files that could not be read or decoded. A failed
		// delete is only logged, and the file is then listed again at the next recovery.
		try {
			Files.delete(f);
			LOGGER.debug("action=JOB_RESTORE_JOB_FILE_REMOVED,path={}", f);
		} catch (IOException e) {
			LOGGER.debug("action=JOB_RESTORE_JOB_FILE_NOT_REMOVED,path={},exception={}",
					f,
					e.getMessage());
		}
		return true;
	}

	@Nullable
	private JobSavedState deserializeJobState(ByteString bytesOrNull) {
		JobSavedState state = null;
		try {
			state = ScheduledSerializationHelper.INSTANCE.deserialize(bytesOrNull, JobSavedState.class);
			if (state != null) {
				state.updateApplicationId(applicationId);
			}
		} catch (JobSerializationException e) {
			// Ignoring exception because we need to delete file anyway
		}
		return state;
	}

	@Nullable
	private static ByteString readJobFile(Path f) {
		ByteString bytesOrNull = null;
		try (InputStream is = Files.newInputStream(f, StandardOpenOption.READ)) {
			bytesOrNull = ByteString.readFrom(is);
		} catch (IOException e) {
			// Ignoring exception because we need to delete file anyway
		}
		return bytesOrNull;
	}

	/**
	 * An unmodifiable view over the live set, so it reflects later adds and removes.
	 */
	Set<Path> getSavedJobs() {
		return Collections.unmodifiableSet(savedJobs);
	}

}
