// Stand-in for the host platform's class: the data layer over H2.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.internal.JdbcConnections;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Connections come from one H2 connection pool per database URL. The cache is not used.
 */
public final class G5DataLayer implements IG5DataLayer {

    public G5DataLayer() {
    }

    @Override
    public ITreeSqlConnection createConnection(IDatabaseConnectionInfo info,
            TreeSqlConnectionDerivativeDependencies dependencies, ITreeSqlCache cache) {
        return new JdbcTreeSqlConnection(JdbcConnections.open(info), dependencies);
    }

    @Override
    public void simpleMigrate(IDatabaseConnectionInfo info, Collection<ITableView> fromViews,
            Collection<ITableView> toViews) {
        simpleMigrate(info, fromViews, toViews, Collections.emptyMap(),
                IDBMSSpecificConversionsProvider.Version.ACTUAL);
    }

    /**
     * {@code fromConversions} is not used: the stand-in stores numbers the same way for every
     * version.
     */
    @Override
    public void simpleMigrate(IDatabaseConnectionInfo info, Collection<ITableView> fromViews,
            Collection<ITableView> toViews, Map<String, String> renames,
            IDBMSSpecificConversionsProvider.Version fromConversions) {
        try (Connection connection = JdbcConnections.open(info)) {
            new SchemaMigration(connection, renames).migrate(fromViews, toViews);
        } catch (SQLException e) {
            throw new RuntimeException("Migration of " + info + " failed", e);
        }
    }
}
