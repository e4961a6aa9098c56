// Stand-in for the host platform's class: answers questions about a database's schema.
package com.e1c.g5rt.datalayer.database;

import com._1c.dmf.sql.SqlIdentifier;

public interface IDatabaseIntrospection {

    /**
     * Whether a table of exactly this name (case kept) exists in the database's default schema.
     */
    boolean tableExists(SqlIdentifier table);
}
