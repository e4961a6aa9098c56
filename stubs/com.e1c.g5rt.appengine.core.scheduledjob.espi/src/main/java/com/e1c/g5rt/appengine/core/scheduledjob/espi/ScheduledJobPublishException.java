// Stand-in for the host platform's exception: thrown when publishing or changing a scheduled job fails.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class ScheduledJobPublishException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ScheduledJobPublishException(String message) {
        super(message);
    }

    public ScheduledJobPublishException(String message, Throwable cause) {
        super(message, cause);
    }
}
