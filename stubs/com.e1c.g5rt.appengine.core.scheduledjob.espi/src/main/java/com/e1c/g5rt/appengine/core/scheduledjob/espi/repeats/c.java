// Stand-in for the host platform's class: the rule that never repeats.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;

import org.threeten.bp.Duration;

public final class c {

    /**
     * Never repeats.
     */
    public static final d aq = new d(0, Duration.ZERO);

    private c() {
    }
}
