// Stand-in for the host platform's class: the JSON form of a repeat rule.
package com.e1c.g5rt.appengine.scheduledjob.json.repeats;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.threeten.bp.Duration;

/**
 * The JSON form of a repeat rule: {@code {"max-count": n, "interval": seconds}}.
 */
public final class d {

    private final int maxCount;
    private final Duration interval;

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    private d(@JsonProperty("max-count") int maxCount, @JsonProperty("interval") Duration interval) {
        this.maxCount = maxCount;
        this.interval = interval;
    }

    public static d a(com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeats) {
        return new d(repeats.getMaxCount(), repeats.getInterval());
    }

    @JsonProperty("max-count")
    public int getMaxCount() {
        return maxCount;
    }

    @JsonProperty("interval")
    public Duration getInterval() {
        return interval;
    }

    /**
     * The rule this form holds.
     */
    public com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d g() {
        return new com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d(maxCount, interval);
    }
}
