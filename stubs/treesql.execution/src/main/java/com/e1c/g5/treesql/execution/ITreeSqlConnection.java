// Stand-in for the host platform's class: a connection to a database through its views.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.ast.statements.IInsertStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.List;

/**
 * Knows only the tables of the views it was created with. Failures are unchecked exceptions.
 * Without {@link #beginTransaction()} each statement commits on its own.
 */
public interface ITreeSqlConnection extends ITreeSqlExecutor, AutoCloseable {

    /**
     * A cursor: the rows are read as the row set is iterated, until it is closed.
     */
    ITreeSqlRowSet executeQuery(SelectStatement statement);

    /**
     * With {@link TreeSqlExecuteOptions#NO_CURSOR} every row is read before this returns.
     */
    ITreeSqlRowSet executeQuery(SelectStatement statement, TreeSqlExecuteOptions options);

    /**
     * Inserts one row per container; the statement's named parameters take the container's values
     * of the same names.
     */
    void executeDmlBatch(IInsertStatement statement, List<? extends IHostParameterContainer> rows);

    /**
     * Statements from here on belong to one transaction, until {@link #commit()}.
     */
    void beginTransaction();

    void commit();

    boolean isClosed();

    /**
     * Rolls back a transaction that was not committed, closes open row sets and the connection.
     */
    @Override
    void close();
}
