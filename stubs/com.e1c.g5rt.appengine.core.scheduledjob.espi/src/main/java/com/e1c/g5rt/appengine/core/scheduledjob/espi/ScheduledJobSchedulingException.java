// Stand-in for the host platform's exception: thrown when a scheduled job would have no start time.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class ScheduledJobSchedulingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScheduledJobSchedulingException(String message) {
        super(message);
    }
}
