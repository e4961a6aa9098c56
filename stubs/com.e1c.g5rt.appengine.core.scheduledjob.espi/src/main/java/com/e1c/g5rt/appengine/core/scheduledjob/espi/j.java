// Stand-in for the host platform's class: the key of a scheduled job.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;


/**
 * The key of a scheduled job, unique within an application.
 */
public final class j {

    private final String key;

    public j(String key) {
        this.key = key;
    }

    /**
     * The key.
     */
    public String I() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof j && key.equals(((j) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
