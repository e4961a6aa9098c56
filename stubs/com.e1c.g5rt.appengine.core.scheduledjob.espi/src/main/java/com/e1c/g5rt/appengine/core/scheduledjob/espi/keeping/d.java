// Stand-in for the host platform's class: the results keeping of system jobs.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping;

import org.threeten.bp.Duration;

public final class d {

    /**
     * The keeping of system jobs: results are kept for 1 day.
     */
    public static final e ah = new e(Duration.ofDays(1));

    private d() {
    }
}
