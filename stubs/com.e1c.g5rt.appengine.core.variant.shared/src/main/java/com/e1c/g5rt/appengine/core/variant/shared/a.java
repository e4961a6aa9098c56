// Stand-in for the host platform's class: opens the scope of one application on this thread.
package com.e1c.g5rt.appengine.core.variant.shared;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.common.Closeable;

import org.slf4j.MDC;

public final class a {

    /**
     * Key of the application id in the logging context.
     */
    public static final String APPLICATION_KEY = "application";

    private a() {
    }

    /**
     * Puts the application id into the logging context of this thread until the returned scope is
     * closed, which restores the previous value. A null id clears it for the scope.
     */
    public static Closeable a(G5ApplicationId applicationId) {
        String previous = MDC.get(APPLICATION_KEY);
        if (applicationId == null) {
            MDC.remove(APPLICATION_KEY);
        } else {
            MDC.put(APPLICATION_KEY, applicationId.toString());
        }
        return () -> {
            if (previous == null) {
                MDC.remove(APPLICATION_KEY);
            } else {
                MDC.put(APPLICATION_KEY, previous);
            }
        };
    }
}
