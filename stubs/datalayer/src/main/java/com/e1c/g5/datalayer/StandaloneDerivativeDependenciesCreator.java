// Stand-in for the host platform's class: builds the views a connection knows.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.Arrays;
import java.util.Collection;

public final class StandaloneDerivativeDependenciesCreator {

    private StandaloneDerivativeDependenciesCreator() {
    }

    public static TreeSqlConnectionDerivativeDependencies createDerivativeDependencies(ITableView... views) {
        return new TreeSqlConnectionDerivativeDependencies(Arrays.asList(views));
    }

    public static TreeSqlConnectionDerivativeDependencies createDerivativeDependencies(
            Collection<ITableView> views) {
        return new TreeSqlConnectionDerivativeDependencies(views);
    }
}
