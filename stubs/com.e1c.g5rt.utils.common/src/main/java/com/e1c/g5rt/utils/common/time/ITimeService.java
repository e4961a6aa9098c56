// Stand-in for the host platform's class: the source of the current time.
package com.e1c.g5rt.utils.common.time;

import org.threeten.bp.Instant;

public interface ITimeService {

    Instant now();
}
