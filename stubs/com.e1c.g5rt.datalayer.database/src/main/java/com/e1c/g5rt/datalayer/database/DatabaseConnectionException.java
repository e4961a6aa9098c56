// Stand-in for the host platform's class: a database cannot be reached or created.
package com.e1c.g5rt.datalayer.database;

/**
 * Unchecked; the cause is the JDBC driver's SQLException.
 */
public class DatabaseConnectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
