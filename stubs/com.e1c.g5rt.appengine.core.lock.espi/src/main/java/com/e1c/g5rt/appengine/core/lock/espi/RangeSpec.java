// Stand-in for the host platform's class: the values of one field that a lock covers.
package com.e1c.g5rt.appengine.core.lock.espi;

import java.util.Objects;

/**
 * A range of one field's values. Only the single-value range exists here.
 */
public final class RangeSpec {

    private final String value;

    private RangeSpec(String value) {
        this.value = value;
    }

    /**
     * The range that holds exactly {@code value}.
     */
    public static RangeSpec newEqualInstance(String value) {
        return new RangeSpec(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RangeSpec && Objects.equals(value, ((RangeSpec) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return "=" + value;
    }
}
