/*
 * The contract ExecutorSchedulerServiceImpl fulfils: file or run a job, plan a retry, cancel by
 * job or by application, stop, and expose the executor.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.f;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;

import java.util.concurrent.ExecutorService;

public interface ISchedulerService {
	f schedule(ScheduledJobDescriptor descriptor, ScheduledJobControlService controlService);

	void scheduleRetry(ScheduledJobControlService controlService);

	void cancel(ScheduledJobDescriptor descriptor);

	void removeTaskForApplication(G5ApplicationId appId);

	void stop();

	ExecutorService getExecutorService();

	@SuppressWarnings("serial")
	final class ScheduleException extends RuntimeException {
		/**
		 * Package-private, so only this package can raise it, always with a wrapped cause.
		 */
		ScheduleException(Throwable cause) {
			super(cause);
		}
	}
}
