// Stand-in for the host platform's class: the JSON form of a results keeping rule.
package com.e1c.g5rt.appengine.scheduledjob.json.keeping;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.threeten.bp.Duration;

/**
 * The JSON form of a results keeping rule: {@code {"period": seconds}}, null for forever.
 */
public final class e {

    private final Duration period;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    private e(@JsonProperty("period") Duration period) {
        this.period = period;
    }

    public static e a(com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e keeping) {
        return new e(keeping.getPeriod());
    }

    @JsonProperty("period")
    public Duration getPeriod() {
        return period;
    }

    /**
     * The rule this form holds.
     */
    public com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e f() {
        return new com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e(period);
    }
}
