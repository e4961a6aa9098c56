// Stand-in for the host platform's class: time read from the system clock.
package com.e1c.g5rt.utils.common.time;

import org.threeten.bp.Clock;
import org.threeten.bp.Instant;

public final class TimeService implements ITimeService {

    private final Clock clock;

    private TimeService(Clock clock) {
        this.clock = clock;
    }

    public static TimeService systemDefaultTimeZone() {
        return new TimeService(Clock.systemDefaultZone());
    }

    @Override
    public Instant now() {
        return Instant.now(clock);
    }
}
