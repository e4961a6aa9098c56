// Stand-in for the host platform's class: how values are converted for a database engine.
package com.e1c.g5rt.datalayer.database;

public interface IDBMSSpecificConversionsProvider {

    /**
     * The conversion settings a storage was written with. The stand-in stores numbers the same way
     * under both, so a migration reads and writes them alike.
     */
    enum Version {
        USE_DB_INT_TYPE_FOR_NUMERIC_VALUES,
        ACTUAL
    }
}
