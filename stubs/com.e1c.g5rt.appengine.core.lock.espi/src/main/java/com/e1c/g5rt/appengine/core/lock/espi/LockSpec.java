// Stand-in for the host platform's class: what one lock covers, a resource and field ranges.
package com.e1c.g5rt.appengine.core.lock.espi;

import java.util.Map;

/**
 * A resource and, per field name, the range of that field's values to lock.
 */
public final class LockSpec {

    private final String resource;
    private final Map<String, RangeSpec> ranges;

    public LockSpec(String resource, Map<String, RangeSpec> ranges) {
        this.resource = resource;
        this.ranges = Map.copyOf(ranges);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LockSpec)) {
            return false;
        }
        LockSpec that = (LockSpec) o;
        return resource.equals(that.resource) && ranges.equals(that.ranges);
    }

    @Override
    public int hashCode() {
        return 31 * resource.hashCode() + ranges.hashCode();
    }

    @Override
    public String toString() {
        return resource + ranges;
    }
}
