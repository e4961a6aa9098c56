// Stand-in for the host platform's class: converts the older retry form into repeats.
package com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;

public final class e {

    private e() {
    }

    /**
     * The repeat rule with the same count and interval as the older retry strategy.
     */
    public static d a(com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d legacy) {
        return new d(legacy.getMaxRetries(), legacy.getDelay());
    }
}
