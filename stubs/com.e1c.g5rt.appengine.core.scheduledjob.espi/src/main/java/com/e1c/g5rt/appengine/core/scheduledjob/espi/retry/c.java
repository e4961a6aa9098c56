// Stand-in for the host platform's class: the default retry strategy of the older form.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.retry;

import org.threeten.bp.Duration;

public final class c {

    /**
     * No retries.
     */
    public static final d at = new d(0, Duration.ZERO);

    private c() {
    }
}
