// Stand-in for the host platform's class: what names a database.
package com.e1c.g5rt.datalayer.database;

/**
 * Names a database. Two infos are equal when they name the same database.
 */
public interface IDatabaseConnectionInfo {
}
