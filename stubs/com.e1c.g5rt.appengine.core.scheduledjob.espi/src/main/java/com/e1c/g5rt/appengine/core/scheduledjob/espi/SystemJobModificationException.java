// Stand-in for the host platform's exception: thrown when a system job may not be modified.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public class SystemJobModificationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SystemJobModificationException() {
        super("The system job may not be modified");
    }
}
