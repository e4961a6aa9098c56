// Stand-in for the host platform's interface: publishes and controls scheduled jobs.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import java.util.Map;

/**
 * Publishes, changes and reads an application's scheduled jobs.
 */
public interface d {

    /**
     * Publishes a job.
     */
    f a(h job);

    /**
     * Changes the schedules, repeats and keeping of a published job; null when there is no such
     * job.
     */
    f a(n job);

    /**
     * Cancels a job.
     */
    void c(j job);

    /**
     * Suspends a job; null when there is no such job.
     */
    f d(j job);

    /**
     * Resumes a suspended job; null when there is no such job.
     */
    f e(j job);

    /**
     * Reads a job; null when there is no such job.
     */
    f f(j job);

    /**
     * All jobs, by key.
     */
    Map<String, f> h();
}
