// Stand-in for the host platform's class: pooled JDBC connections to the databases.
package com.e1c.g5rt.datalayer.database.internal;

import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * One H2 connection pool per URL, kept for the life of the process: the idle connections keep the
 * database open, so a new connection is cheap.
 */
public final class JdbcConnections {

    private static final Map<String, JdbcConnectionPool> POOLS = new ConcurrentHashMap<>();

    private JdbcConnections() {
    }

    /**
     * A connection in auto-commit mode; closing it returns it to the pool.
     */
    public static Connection open(IDatabaseConnectionInfo info) {
        if (!(info instanceof DatabaseConnectionInfo)) {
            throw new IllegalArgumentException("Not a DatabaseConnectionInfo: " + info);
        }
        String url = ((DatabaseConnectionInfo) info).getUrl();
        try {
            return POOLS.computeIfAbsent(url, u -> JdbcConnectionPool.create(u, "", "")).getConnection();
        } catch (SQLException e) {
            throw new DatabaseConnectionException("Cannot connect to " + url, e);
        }
    }

    /**
     * Whether a table of exactly this name exists in the connection's current schema.
     */
    public static boolean tableExists(Connection connection, String table) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String escape = metaData.getSearchStringEscape();
        String pattern = table.replace(escape, escape + escape)
                .replace("_", escape + "_")
                .replace("%", escape + "%");
        try (ResultSet tables = metaData.getTables(null, connection.getSchema(), pattern, null)) {
            while (tables.next()) {
                if (table.equals(tables.getString("TABLE_NAME"))) {
                    return true;
                }
            }
        }
        return false;
    }
}
