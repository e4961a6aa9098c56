// Stand-in for the host platform's enum: what publishing a job whose key is taken does.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

public enum PublicationStrategyDto {
    /**
     * The job already published stays; a start while it runs is dropped.
     */
    DISCARD,
    /**
     * The new job replaces the one published; starts are batched.
     */
    RESTART
}
