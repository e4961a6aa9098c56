// Stand-in for the host platform's interface: the scheduled-job side of an application, which the
// host implements and hands to the back end.
package com.e1c.g5rt.appengine.core.scheduledjob.cspi;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.p;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;

import java.util.Set;

/**
 * The scheduled-job side of an application: its system jobs and its handlers of failed jobs.
 */
public interface a {

    /**
     * The system jobs the application registers.
     */
    Set<p> a();

    /**
     * Calls the application's handler of a job that failed and will not be repeated any more.
     *
     * @param applicationId the application
     * @param jobKey the job's key
     * @param handlerName the handler the job names
     * @param lastResult the result of the job's last run
     * @param operation the event log operation of that run, or null
     */
    void a(G5ApplicationId applicationId, String jobKey, String handlerName, k lastResult,
            OperationContextId operation);
}
