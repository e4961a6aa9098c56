// Stand-in for the host platform's class: the values an insert or update writes.
package com.e1c.g5.treesql.dsl;

import java.util.List;

/**
 * Values given now ({@code values}) or named host parameters bound at execution
 * ({@code parameters}), one per column.
 */
public final class ValueList {

    final List<Object> items;

    ValueList(List<Object> items) {
        this.items = items;
    }

    /**
     * A named host parameter among the items.
     */
    static final class HostParameter {

        final String name;

        HostParameter(String name) {
            this.name = name;
        }
    }
}
