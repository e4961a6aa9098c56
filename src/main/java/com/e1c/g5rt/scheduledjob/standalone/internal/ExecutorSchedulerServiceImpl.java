/*
 * Runs scheduled background jobs by filing their starters in a JobSchedule keyed by whole second
 * and letting a Timer task hand due starters to an ExecutorService. schedule() submits an overdue
 * job without schedules at once. Any other job is filed in the schedule, and a start at or before
 * the current second is moved to the epoch bucket so the next tick takes it first. Every tick
 * drains, in time order, the buckets earlier than the next whole second. Rejected submissions are
 * filed again at the epoch for later ticks, and a shared fail counter ends the tick task after a
 * run of rejections.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobService;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobPublishException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.f;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Scheduler service for background job execution
 */
public final class ExecutorSchedulerServiceImpl implements ISchedulerService {
	private static final Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

	/**
	 * The epoch sorts before any real start time, so starters filed here are taken by the very
	 * next tick.
	 */
	private static final Instant PASSED_TIME = Instant.ofEpochSecond(0);
	private static final String TASK_REJECTED = "Task rejected";

	private final ExecutorService scheduler;
	private final ITimeService timeService;
	private final IBackgroundJobService backgroundJobService;
	/**
	 * Shared by schedule(), cancel() and the timer thread; JobSchedule does its own locking.
	 */
	private final JobSchedule schedule = new JobSchedule();

	private final Timer timer;
	private final JobStarter task;
	/**
	 * Counts consecutive rejected submissions across ticks and callers, and any accepted
	 * submission resets it to zero.
	 */
	private final AtomicInteger failCounter = new AtomicInteger(0);

	public ExecutorSchedulerServiceImpl(
		IBackgroundJobService backgroundJobService,
		ExecutorService scheduler,
		ITimeService timeService) {
		this(backgroundJobService, scheduler, timeService, Duration.ofSeconds(1).toMillis());
	}

	/**
	 * period is the tick interval in milliseconds, and the public constructor passes 1000. The
	 * timer starts ticking with no initial delay, so the service is live as soon as it is built.
	 */
	ExecutorSchedulerServiceImpl(
		IBackgroundJobService backgroundJobService,
		ExecutorService scheduler,
		ITimeService timeService,
		long period) {
		this.backgroundJobService = backgroundJobService;
		this.scheduler = scheduler;
		this.timeService = timeService;
		timer = new Timer("ScheduledJobScheduler");
		task = new JobStarter();
		timer.schedule(task, 0, period);
	}

	@Override
	public f schedule(
		ScheduledJobDescriptor descriptor,
		ScheduledJobControlService controlService) {
		// Refuses new jobs once the executor is shut down, because every later submit would be
		// rejected.
		if (scheduler.isShutdown() || scheduler.isTerminated()) {
			throw new ScheduledJobPublishException(TASK_REJECTED);
		}

		BackgroundJobId id = key(descriptor);
		BackgroundJobStarter starter = new BackgroundJobStarter(id, descriptor, controlService,
			backgroundJobService, timeService, this);

		Instant startTime = Objects.requireNonNull(descriptor.getScheduledFor()).truncatedTo(ChronoUnit.SECONDS);
		Instant now = timeService.now();
		// The start of the next second: with now at 12:00:05.300 the border is 12:00:06, so any
		// start up to 12:00:05 counts as due.
		Instant border = now.truncatedTo(ChronoUnit.SECONDS).plus(1, ChronoUnit.SECONDS);

		// True when the descriptor lists no schedules.
		boolean schedules = descriptor.getSchedules().isEmpty();
		if (schedules && descriptor.getScheduledFor().isBefore(now)) {
			// One-time job whose start time has already passed, run it immediately
			schedule.removeStarter(id);
			// Runs on the caller's thread. A rejection here takes the same re-queue path as a
			// tick, and the returned flag is ignored.
			task.submitToExecution(Collections.singletonList(starter));
			LOGGER.trace("action=SCHEDULED_IMMEDIATELY,job={}", id.getKey());
		} else {
			// Example: scheduledFor 12:00:05.800 truncates to 12:00:05, which is before the border
			// 12:00:06, so it is filed at the epoch.
			if (startTime.isBefore(border)) {
				startTime = PASSED_TIME;
			}
			// Replaces any earlier entry for this id, so one job sits in at most one bucket.
			schedule.schedule(startTime, starter);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("action=SCHEDULED,moment={},jod={}",
					startTime.atZone(ZoneId.systemDefault()), id.getKey());
			}
		}
		return descriptor.asDescriptor();
	}

	@Override
	public void scheduleRetry(ScheduledJobControlService controlService) {
		// A one-shot task on the same timer thread, so a retry never overlaps a tick. It still
		// runs after JobStarter cancels itself, since that cancels only the tick task.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				controlService.retryJobs();
			}
		};
		// java.util.Timer throws IllegalStateException here once stop() has cancelled it.
		timer.schedule(task, Duration.ofSeconds(1).toMillis());
	}

	@Override
	public void cancel(ScheduledJobDescriptor descriptor) {
		BackgroundJobId id = key(descriptor);
		// Removes the job from the first bucket that holds it. A bucket already closed by drain is
		// skipped, so a starter on its way to the executor is still submitted.
		schedule.cancel(id);
	}

	@Override
	public void removeTaskForApplication(G5ApplicationId appId) {
		List<BackgroundJobId> removedJobIds = schedule.cancel(appId);
		if (LOGGER.isDebugEnabled()) {
			String jobIds = StreamSupport.stream(removedJobIds).map(BackgroundJobId::getKey).collect(Collectors.joining(","));
			LOGGER.debug("action=JOBS_REMOVED,keys=[{}]", jobIds);
		}
	}

	@Override
	public void stop() {
		// Ends ticks and pending retries. The executor keeps running and filed starters stay in
		// the schedule.
		timer.cancel();
	}

	@Override
	public ExecutorService getExecutorService() {
		return scheduler;
	}

	/**
	 * Package-private views: a copy of the schedule, the number of finished ticks and the current
	 * count of consecutive rejections.
	 */
	Map<Instant, List<BackgroundJobId>> getScheduled() {
		return schedule.getScheduled();
	}

	long getRunCounter() {
		return task.runCounter.get();
	}

	int getFailCounter() {
		return failCounter.get();
	}


	/**
	 * The job id is the application id plus the descriptor id's I() value, and this pair decides
	 * which starters replace or cancel each other.
	 */
	private static BackgroundJobId key(ScheduledJobDescriptor descriptor) {
		return new BackgroundJobId(descriptor.getApplicationId(), descriptor.getId().I());
	}

	/**
	 * The periodic tick. The timer runs it on a single thread, but submitToExecution is also
	 * called from schedule() on caller threads, so the counters are atomic.
	 */
	final class JobStarter extends TimerTask {
		private static final int MAX_FAILS = 20;

		private final AtomicLong runCounter = new AtomicLong(0);

		@Override
		public void run() {
			try {
				Instant border = timeService.now().truncatedTo(ChronoUnit.SECONDS).plus(1, ChronoUnit.SECONDS);
				LOGGER.trace("action=TIMER_TASK,border={}", border.atZone(ZoneId.systemDefault()));
				// Instants arrive in ascending order, so the first one not before border ends the
				// scan, because every later bucket is not yet due.
				for (Instant scheduledAt : schedule.sortedInstants()) {
					if (!scheduledAt.isBefore(border)) {
						// scheduledAt not passed
						break;
					}
					// The bucket is unlinked before submitting, so a starter filed again during
					// submission lands in a new bucket.
					List<BackgroundJobStarter> tasks = schedule.drain(scheduledAt);
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("action=TIMER_TASK_PROCESS,scheduledAt={},taskCount={}",
							scheduledAt.atZone(ZoneId.systemDefault()), tasks.size());
					}
					// False means the executor refused work, so the remaining buckets wait for the
					// next tick.
					if (!submitToExecution(tasks)) {
						break;
					}
				}
			} finally {
				// Counted even when the body throws, so this counts ticks, not successful ones.
				runCounter.incrementAndGet();
			}
		}

		/**
		 * Submit starters to scheduler.
		 * Put starters to queue in {@link ExecutorSchedulerServiceImpl#schedule} if no place
		 */
		private boolean submitToExecution(List<BackgroundJobStarter> starters) {
			// Works on a copy, so the caller's list is unchanged, and whatever remains at a
			// rejection is the unsent part of the batch.
			List<BackgroundJobStarter> toSubmit = new ArrayList<>(starters);
			while (!toSubmit.isEmpty()) {
				BackgroundJobStarter starter = toSubmit.remove(0);
				try {
					scheduler.submit(starter);
					failCounter.set(0);
				} catch (RejectedExecutionException e) {
					// With the executor shut down, the tick task cancels itself and the rest of
					// the batch is not filed again.
					if (scheduler.isShutdown() || scheduler.isTerminated()) {
						super.cancel();
						LOGGER.error("action=SCHEDULER_TERMINATED");
						return false;
					}
					int fails = failCounter.get();
					// Example: from [A, B, C], A is accepted and B rejected, so the list becomes
					// [C, B] and both are filed at the epoch.
					if (fails < MAX_FAILS) {
						// Wait until free place in executor
						toSubmit.add(starter);
						schedule.schedule(PASSED_TIME, toSubmit);
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("action=SUBMIT_DELAYED,failNumber={},starters={},reason={}",
								fails + 1, toSubmit.size(), e.getMessage());
						}
					} else {
						// Cancel task
						super.cancel();
						LOGGER.error("action=TIMER_CANCELED", e);
					}
					// Counts the re-queue and the cancel branches, but not the shutdown branch.
					failCounter.incrementAndGet();
					return false;
				}
			}
			return true;
		}
	}
}
