// Stand-in for the host platform's class: the default results keeping of jobs.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping;

import org.threeten.bp.Duration;

public final class a {

    /**
     * The keeping of jobs that set none: results are kept for 7 days.
     */
    public static final e ae = new e(Duration.ofDays(7));

    private a() {
    }
}
