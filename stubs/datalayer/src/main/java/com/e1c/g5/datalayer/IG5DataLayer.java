// Stand-in for the host platform's class: the data layer.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;

import java.util.Collection;
import java.util.Map;

public interface IG5DataLayer {

    /**
     * An open connection that knows the tables of {@code dependencies}; the caller closes it.
     * Throws DatabaseConnectionException when the database cannot be reached.
     */
    ITreeSqlConnection createConnection(IDatabaseConnectionInfo info,
            TreeSqlConnectionDerivativeDependencies dependencies, ITreeSqlCache cache);

    /**
     * {@link #simpleMigrate(IDatabaseConnectionInfo, Collection, Collection, Map,
     * IDBMSSpecificConversionsProvider.Version)} without renamed columns.
     */
    void simpleMigrate(IDatabaseConnectionInfo info, Collection<ITableView> fromViews,
            Collection<ITableView> toViews);

    /**
     * Brings the database from the tables of {@code fromViews} to those of {@code toViews}: creates
     * the missing tables, rebuilds those that changed keeping their rows (a new column gets its
     * default or NULL; {@code renames} maps "table.newColumn" to the old column it takes its values
     * from) and drops the tables of {@code fromViews} that {@code toViews} lacks.
     */
    void simpleMigrate(IDatabaseConnectionInfo info, Collection<ITableView> fromViews,
            Collection<ITableView> toViews, Map<String, String> renames,
            IDBMSSpecificConversionsProvider.Version fromConversions);
}
