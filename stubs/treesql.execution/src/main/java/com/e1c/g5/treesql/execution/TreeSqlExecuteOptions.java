// Stand-in for the host platform's class: how a query is run.
package com.e1c.g5.treesql.execution;

public enum TreeSqlExecuteOptions {
    /**
     * Every row is read up front and the statement freed; the row set needs no open cursor.
     */
    NO_CURSOR
}
