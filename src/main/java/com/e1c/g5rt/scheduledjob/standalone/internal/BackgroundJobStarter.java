/*
 * Runs one scheduled job occurrence. Under a per-job lock it rereads the stored descriptor,
 * decides whether to skip the run, and otherwise hands the job to the background job service
 * asynchronously. Two callbacks go with it: one writes the running status when a worker takes the
 * job, and the other sends the completion event to the control service's success or failure
 * handling. A storage failure while starting reschedules the descriptor a few seconds later
 * through the scheduler service. Any other failure after the running copy is built is reported
 * through the same completion path as an error of kind UNKNOWN.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobError;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.variant.shared.a;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobParams;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.e1c.g5rt.scheduledjob.standalone.StorageException;
import com.e1c.g5rt.utils.common.Closeable;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

final class BackgroundJobStarter implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

  /**
   * Delay before a start attempt that hit a StorageException is tried again. The delay is counted
   * from the current time cut to whole seconds.
   */
  static final int RETRY_SECONDS = 5;

  private final BackgroundJobId id;
  /**
   * Descriptor captured when the starter was created. Only the storage-error retry uses it;
   * everything else works from the copy reread under the lock.
   */
  private final ScheduledJobDescriptor job;
  private final ScheduledJobControlService controlService;
  private final IBackgroundJobService backgroundJobService;
  private final ITimeService timeService;
  private final ISchedulerService schedulerService;

  public BackgroundJobStarter(
      BackgroundJobId id, ScheduledJobDescriptor job, ScheduledJobControlService controlService,
      IBackgroundJobService backgroundJobService, ITimeService timeService,
      ISchedulerService schedulerService) {

    this.id = id;
    this.job = job;
    this.controlService = controlService;
    this.backgroundJobService = backgroundJobService;
    this.timeService = timeService;
    this.schedulerService = schedulerService;
  }

  public BackgroundJobId getId() {
    return id;
  }

  /**
   * Equality and hash depend only on the background job id. Two starters built for the same id are
   * therefore interchangeable in sets or maps, even when their descriptors differ.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    BackgroundJobStarter that = (BackgroundJobStarter) o;
    return id.equals(that.id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public void run() {

    // The scope opened from the application id stays open for the whole start attempt, including
    // both catch blocks below.
    try (Closeable applicationScope = a.a(id.getApplicationId())) {

      try {
        LOGGER.trace(
            "action=STARTING_BEGIN,job={}",
            id.getKey());

        // Declared outside the lock block so the generic exception handler can tell whether the
        // running copy was already built. It stays null if locking or reading the descriptor
        // throws.
        ScheduledJobDescriptor markedDescriptor = null;

        // Holding the lock across the read, the checks and the submission keeps these steps
        // together for this key. Try-with-resources releases it before either catch block runs.
        try (ScheduledJobLock lock = this.controlService.lockJob(new j(
            this.id.getKey()))) {
          ScheduledJobDescriptor currentDescriptor = this.controlService.get(new j(
              this.id.getKey()));

          // The job may have been removed after this run was scheduled; nothing is submitted then.
          if (currentDescriptor == null) {
            LOGGER.debug(
                "action=STARTING_UNEXISTING_DESCRIPTOR,job={}",
                this.id.getKey());

            return;
          }

          Instant startedAt = this.timeService.now();

          // The running copy is built before the checks but used only if they all pass. The status
          // and start time it carries are what the callbacks later persist and report.
          markedDescriptor = ScheduledJobDescriptor.create(currentDescriptor)
              .withStatus(ScheduledJobStatus.RUNNING)
              .withStartedAt(startedAt).build();

          ScheduledJobStatus status = currentDescriptor.getStatus();

          // An interrupted thread gives up before submitting and leaves the stored descriptor
          // unchanged.
          if (Thread.currentThread().isInterrupted()) {
            LOGGER.debug(
                "action=INTERRUPT_STARTING,job={}@{},status={}",
                currentDescriptor.getId(), currentDescriptor.hashCode(), status);

            return;
          }

          if (status == ScheduledJobStatus.CANCELLING
              || status == ScheduledJobStatus.INTERRUPTED
              || status == ScheduledJobStatus.SUSPENDED) {

            LOGGER.debug(
                "action=SKIP_STARTING,job={}@{},status={}",
                currentDescriptor.getId(), currentDescriptor.hashCode(), status);

            return;
          }

          // A job still marked running whose strategy is DISCARD drops this occurrence rather than
          // starting another one.
          if (status == ScheduledJobStatus.RUNNING
              && currentDescriptor.getPublicationStrategy() == PublicationStrategyDto.DISCARD) {

            LOGGER.debug(
                "action=DISCARD_STARTING,job={}@{}",
                currentDescriptor.getId(), currentDescriptor.hashCode());

            return;
          }

          // The lambdas below need an effectively final reference. markedDescriptor is not one,
          // because it is assigned after its declaration.
          ScheduledJobDescriptor immutableDescriptor = markedDescriptor;

          // Called by the background job service, not here, when the job gets a worker. It writes
          // the running status and returns the operation context id.
          final Callable<OperationContextId> acquireWorkerCallback =
              () -> markJobAsRunning(startedAt, immutableDescriptor);

          final IBackgroundJobFuture.ICompleteCallback jobCompleteCallback =
              completionEvent -> completeJob(controlService, immutableDescriptor, completionEvent);

          BackgroundJobId backgroundJobId = new BackgroundJobId(
              markedDescriptor.getApplicationId(),
              markedDescriptor.getId().I());

          String backgroundJobName = markedDescriptor.getBackgroundJobDescriptor()
              .a();

          ByteString[] serializedParams = markedDescriptor.getBackgroundJobDescriptor()
              .b()
              .toArray(new ByteString[0]);

          JobParams jobParams = JobParams.fromSerializedObjects(serializedParams);

          // Batching is requested only for the RESTART strategy.
          boolean jobBatching = immutableDescriptor.getPublicationStrategy()
              == PublicationStrategyDto.RESTART;

          // Submission is asynchronous: this call returns once the job is handed over, and
          // completion arrives later through jobCompleteCallback.
          this.backgroundJobService.executeBackgroundJobAsync(
              backgroundJobId,
              backgroundJobName,
              jobParams,
              acquireWorkerCallback,
              jobCompleteCallback,
              jobBatching);

          LOGGER.debug(
              "action=PLANNED,job={}@{}",
              currentDescriptor.getId(), currentDescriptor.hashCode());

        } catch (StorageException e) {

          // Example: at 10.8 seconds past the minute the time is cut to 10, so the retry is set
          // for 15 seconds past.
          Instant now = this.timeService.now().truncatedTo(ChronoUnit.SECONDS);

          ScheduledJobDescriptor descriptorWithAfterError = ScheduledJobDescriptor
              .create(this.job)
              .withScheduledFor(now.plus(RETRY_SECONDS, ChronoUnit.SECONDS)).build();

          // The retry is built from the descriptor given to the constructor, not from one read
          // from storage.
          this.schedulerService.schedule(descriptorWithAfterError, this.controlService);

          LOGGER.trace(
              "action=RETRY_AFTER_CONNECTION_ERROR_AT,job={},scheduled={}",
              this.id.getKey(),
              descriptorWithAfterError.getScheduledFor().atZone(ZoneId.systemDefault()));

        } catch (Exception e) {

          // Without the running copy there is no run to report as failed. Exceptions from locking
          // or reading the descriptor therefore end here, with only the trailing trace.
          if (markedDescriptor != null) {

            LOGGER.debug(String.format(
                "action=STARTING_EXCEPTION,job=%s", this.id.getKey()), e);

            // The event carries only an UNKNOWN error built from the exception message. Result,
            // durations and operation context are null, and the debug summary in completeJob
            // prints 0 for the null durations.
            IBackgroundJobFuture.CompletionEvent completionEvent =
                new IBackgroundJobFuture.CompletionEvent(
                    null,
                    new BackgroundJobError(
                        BackgroundJobError.Kind.UNKNOWN, e.getMessage()),
                    null, null, null);

            completeJob(this.controlService, markedDescriptor, completionEvent);
          }
        }

      } finally {
        LOGGER.trace(
            "action=STARTING_END,job={}",
            this.id.getKey());
      }
    }
  }

  /**
   * Logs whether a system or a user job is starting, then delegates the status change. The
   * returned id may be null, as the annotation allows.
   */
  @Nullable
  private OperationContextId markJobAsRunning(
      Instant startedAt, ScheduledJobDescriptor descriptor) {

    if (descriptor.isSystem()) {
      LOGGER.debug(
          "action=STARTING_SYSTEM,job={}@{}",
          descriptor.getId(), descriptor.hashCode());
    } else {
      LOGGER.debug(
          "action=STARTING_USER,job={}@{}",
          descriptor.getId(), descriptor.hashCode());
    }

    return controlService.updateStatusRunning(descriptor.getId(), startedAt);
  }

  /**
   * Shared by the asynchronous completion callback and the start failure path. Being static, it
   * uses only its arguments.
   */
  private static void completeJob(
      ScheduledJobControlService controlService, ScheduledJobDescriptor descriptor,
      IBackgroundJobFuture.CompletionEvent completionEvent) {

    try (Closeable applicationScope = a.a(descriptor.getApplicationId())) {
      // The summary is built only at debug level because it computes several durations. Waited
      // time is shown in milliseconds rounded to three significant digits: 1234567 ns becomes
      // 1.234567 at scale 6, then 1.23.
      if (LOGGER.isDebugEnabled()) {
        Duration waitedDuration = completionEvent.getWaitedDuration();

        LOGGER.debug(
            "action={},status={},job={}@{},scheduledFor={},startedAt={}," +
                "startDelay={}ms,waitedInQueue={}ms,timeElapsed={}ms,error={}",
            completionEvent.getError() == null ? "COMPLETE" : "COMPLETE_WITH_ERROR",
            descriptor.getStatus(),
            descriptor.getId(), descriptor.hashCode(),
            descriptor.getScheduledFor().atZone(ZoneId.systemDefault()),
            descriptor.getStartedAt() == null ? "???" :
                descriptor.getStartedAt().atZone(ZoneId.systemDefault()),
            Duration.between(descriptor.getScheduledFor(), descriptor.getStartedAt()).toMillis(),
            waitedDuration == null || waitedDuration.isZero() ? 0 :
                BigDecimal.valueOf(waitedDuration.toNanos(), 6).round(new MathContext(3)),
            completionEvent.getExecutionDuration() == null ? 0 : completionEvent
                .getExecutionDuration()
                .toMillis(),
            completionEvent.getError() == null ? "null" : completionEvent.getError()
                .toString());

        LOGGER.debug(
            "action=JOB_COMPLETE_BEGIN,job={}@{},error={}",
            descriptor.getId(), descriptor.hashCode(),
            completionEvent.getError());
      }

      // Any non-null error sends the run to failure handling; otherwise it counts as a success.
      if (completionEvent.getError() != null) {
        controlService.handleFail(descriptor, completionEvent);
      } else {
        controlService.handleSuccess(descriptor, completionEvent);
      }

    } finally {
      // Runs even when a handler throws, so the end marker is logged in every case.
      LOGGER.debug(
          "action=JOB_COMPLETE_END,job={}@{}",
          descriptor.getId(), descriptor.hashCode());
    }
  }
}
