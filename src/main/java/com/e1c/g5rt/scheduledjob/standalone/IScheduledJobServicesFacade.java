/*
 * Lifecycle contract for scheduled jobs per application: start takes an application id, options
 * and an event log, activate/deactivate, enable/disable and stop control running, isStarted
 * reports per-application state, and services come through IAppServiceProvider.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.g5rt.appengine.core.runtime.espi.IAppServiceProvider;
import com.e1c.g5rt.appengine.core.scheduledjob.cspi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.m;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;

public interface IScheduledJobServicesFacade extends
		IAppServiceProvider<m>
{
	void start(G5ApplicationId appId, a options, IEventLog monitor);

	void activate();

	void deactivate();

	void stop();

	void stop(G5ApplicationId appId);

	boolean isStarted(G5ApplicationId appId);

	void enable(G5ApplicationId appId, a options);

	void disable(G5ApplicationId appId);

	void cleanupResults(G5ApplicationId appId);
}
