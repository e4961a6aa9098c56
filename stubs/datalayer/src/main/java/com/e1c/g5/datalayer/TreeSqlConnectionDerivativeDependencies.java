// Stand-in for the host platform's class: the views a connection knows.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.HashSet;
import java.util.Set;

public final class TreeSqlConnectionDerivativeDependencies {

    private final Set<String> tableNames = new HashSet<>();

    TreeSqlConnectionDerivativeDependencies(Iterable<? extends ITableView> views) {
        for (ITableView view : views) {
            tableNames.add(view.getName());
        }
    }

    boolean knowsTable(String table) {
        return tableNames.contains(table);
    }
}
