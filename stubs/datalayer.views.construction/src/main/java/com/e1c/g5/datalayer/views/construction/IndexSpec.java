// Stand-in for the host platform's class: an index of a view.
package com.e1c.g5.datalayer.views.construction;

import java.util.List;

public final class IndexSpec {

    private final String name;
    private final List<String> columns;

    IndexSpec(String name, List<String> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    /**
     * The indexed columns, in order.
     */
    public List<String> getColumns() {
        return columns;
    }
}
