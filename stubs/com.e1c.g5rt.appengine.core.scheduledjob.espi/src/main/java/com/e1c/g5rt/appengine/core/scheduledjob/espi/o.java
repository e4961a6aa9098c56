// Stand-in for the host platform's class: the conditions for starting a job on a mobile device.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

/**
 * The conditions a mobile device must meet before it starts the job. {@link #X} sets none.
 */
public final class o {

    /**
     * No conditions.
     */
    public static final o X = new o(false, false);

    private final boolean requiresCharging;
    private final boolean requiresUnmeteredNetwork;

    public o(boolean requiresCharging, boolean requiresUnmeteredNetwork) {
        this.requiresCharging = requiresCharging;
        this.requiresUnmeteredNetwork = requiresUnmeteredNetwork;
    }

    /**
     * Starts only while the device is charging.
     */
    public boolean isRequiresCharging() {
        return requiresCharging;
    }

    /**
     * Starts only on an unmetered network (for example Wi-Fi).
     */
    public boolean isRequiresUnmeteredNetwork() {
        return requiresUnmeteredNetwork;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof o && requiresCharging == ((o) other).requiresCharging
                && requiresUnmeteredNetwork == ((o) other).requiresUnmeteredNetwork;
    }

    @Override
    public int hashCode() {
        return (requiresCharging ? 2 : 0) + (requiresUnmeteredNetwork ? 1 : 0);
    }

    @Override
    public String toString() {
        return "charging=" + requiresCharging + ",unmetered=" + requiresUnmeteredNetwork;
    }
}
