// Stand-in for the host platform's exception: thrown when reading scheduled jobs or their results fails.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class ScheduledJobReceiveException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScheduledJobReceiveException(String message, Throwable cause) {
        super(message, cause);
    }
}
