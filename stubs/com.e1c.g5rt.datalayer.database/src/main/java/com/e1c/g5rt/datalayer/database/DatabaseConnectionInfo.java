// Stand-in for the host platform's class: a database named by its JDBC URL.
package com.e1c.g5rt.datalayer.database;

import java.util.Objects;

/**
 * A database named by a JDBC URL such as {@code jdbc:h2:file:/tmp/x/db}; equal to another info
 * with the same URL.
 */
public final class DatabaseConnectionInfo implements IDatabaseConnectionInfo {

    private final String url;

    public DatabaseConnectionInfo(String jdbcUrl) {
        this.url = Objects.requireNonNull(jdbcUrl, "jdbcUrl");
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseConnectionInfo && url.equals(((DatabaseConnectionInfo) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public String toString() {
        return url;
    }
}
