package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.StorageConnectionException;
import com.e1c.g5rt.scheduledjob.standalone.StorageDataManipulationException;

import java8.util.function.Function;

/**
 * Runs storage statements on a connection of their own and reports failures as storage
 * exceptions.
 */
public final class StorageOperations {

    private StorageOperations() {
    }

    /**
     * A connection that cannot be had throws StorageConnectionException, a failed statement
     * StorageDataManipulationException. The connection is closed when the action returns.
     */
    public static <T> T execute(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo,
            TreeSqlConnectionDerivativeDependencies dependencies, Function<ITreeSqlConnection, T> action) {
        ITreeSqlConnection connection;
        try {
            connection = dataLayer.createConnection(connectionInfo, dependencies, FakeTreeSqlCache.INSTANCE);
        } catch (RuntimeException e) {
            throw new StorageConnectionException(e);
        }
        try (ITreeSqlConnection ignored = connection) {
            return action.apply(connection);
        } catch (RuntimeException e) {
            throw new StorageDataManipulationException(e);
        }
    }
}
