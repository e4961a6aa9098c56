// Stand-in for the host platform's class: opens and creates H2 databases.
package com.e1c.g5rt.datalayer.database;

import com.e1c.g5rt.datalayer.database.internal.JdbcConnections;

import java.sql.Connection;
import java.sql.SQLException;

public final class DatabaseConnectionsManager implements IDatabaseConnectionsManager {

    public DatabaseConnectionsManager() {
    }

    /**
     * Each {@code tableExists} call reads the JDBC metadata through a pooled connection of its own;
     * a database that cannot be reached throws DatabaseConnectionException.
     */
    @Override
    public IDataSource getDataSource(IDatabaseConnectionInfo info) {
        // The data source's introspection: tableExists.
        return () -> table -> {
            try (Connection connection = JdbcConnections.open(info)) {
                return JdbcConnections.tableExists(connection, table.getName());
            } catch (SQLException e) {
                throw new RuntimeException("Cannot read the tables of " + info, e);
            }
        };
    }

    /**
     * H2 creates a database when it is first opened.
     */
    @Override
    public void createDatabase(IDatabaseConnectionInfo info) {
        try (Connection ignored = JdbcConnections.open(info)) {
            // opened, so it exists
        } catch (SQLException e) {
            throw new DatabaseConnectionException("Cannot create " + info, e);
        }
    }
}
