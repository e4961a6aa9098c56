// Stand-in for the host platform's interface: reads the results of scheduled jobs.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import java.util.List;

import org.threeten.bp.Instant;

/**
 * Reads the stored results of an application's scheduled jobs.
 */
public interface c {

    /**
     * The stored results of the job.
     */
    List<k> a(j job);

    /**
     * The stored results of all jobs that completed in the interval.
     */
    List<k> a(Instant fromDate, Instant toDate);

    /**
     * The job's last result, or null when there is none.
     */
    k b(j job);
}
