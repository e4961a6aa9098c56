// Stand-in for the host platform's enum: the state of a scheduled job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public enum ScheduledJobStatusDto {
    PENDING,
    RUNNING,
    SUSPENDED,
    INTERRUPTED,
    CANCELLING
}
