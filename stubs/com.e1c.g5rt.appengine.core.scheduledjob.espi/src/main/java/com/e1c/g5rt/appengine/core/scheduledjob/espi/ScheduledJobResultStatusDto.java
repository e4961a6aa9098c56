// Stand-in for the host platform's enum: how a run of a scheduled job ended.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public enum ScheduledJobResultStatusDto {
    SUCCEEDED,
    /**
     * The platform failed to run the job.
     */
    SYSTEM_ERROR,
    CANCELLED,
    /**
     * The job's handler failed.
     */
    APPLICATION_ERROR,
    INTERRUPTED
}
