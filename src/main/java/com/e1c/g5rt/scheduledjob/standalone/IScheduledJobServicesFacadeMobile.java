/*
 * Single-operation contract that schedules one job definition for a given application id.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public interface IScheduledJobServicesFacadeMobile
{
	void schedule(G5ApplicationId appId, j jobDef);
}
