// Stand-in for the host platform's exception: thrown when the scheduled-job services of an
// application are not started.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class ScheduledJobServiceNotStartedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScheduledJobServiceNotStartedException() {
        super("Scheduled job services are not started for the application");
    }
}
