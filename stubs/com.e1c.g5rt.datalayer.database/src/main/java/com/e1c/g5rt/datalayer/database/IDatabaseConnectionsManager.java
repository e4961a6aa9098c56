// Stand-in for the host platform's class: opens and creates databases.
package com.e1c.g5rt.datalayer.database;

public interface IDatabaseConnectionsManager {

    IDataSource getDataSource(IDatabaseConnectionInfo info);

    /**
     * Creates the database; throws {@link DatabaseConnectionException} when it cannot.
     */
    void createDatabase(IDatabaseConnectionInfo info);
}
