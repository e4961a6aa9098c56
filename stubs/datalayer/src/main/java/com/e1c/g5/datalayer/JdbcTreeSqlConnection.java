// Stand-in for the host platform's class: a tree SQL connection over a JDBC connection.
package com.e1c.g5.datalayer;

import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.ast.statements.IInsertStatement;
import com.e1c.g5.treesql.ast.statements.IStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Failed statements throw RuntimeException with the SQLException as cause.
 */
final class JdbcTreeSqlConnection implements ITreeSqlConnection {

    private final Connection connection;
    private final TreeSqlConnectionDerivativeDependencies dependencies;
    private final List<CursorRowSet> openCursors = new ArrayList<>();
    private boolean closed;

    JdbcTreeSqlConnection(Connection connection, TreeSqlConnectionDerivativeDependencies dependencies) {
        this.connection = connection;
        this.dependencies = dependencies;
    }

    @Override
    public ITreeSqlRowSet executeQuery(SelectStatement statement) {
        return executeQuery(statement, null);
    }

    @Override
    public ITreeSqlRowSet executeQuery(SelectStatement statement, TreeSqlExecuteOptions options) {
        PreparedStatement prepared = prepare(statement, null);
        try {
            ResultSet resultSet = prepared.executeQuery();
            if (options == TreeSqlExecuteOptions.NO_CURSOR) {
                try (PreparedStatement ignored = prepared) {
                    List<ITreeSqlRow> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        rows.add(new JdbcRow(JdbcValues.read(resultSet)));
                    }
                    return new ReadRowSet(rows);
                }
            }
            CursorRowSet cursor = new CursorRowSet(prepared, resultSet, openCursors);
            openCursors.add(cursor);
            return cursor;
        } catch (SQLException e) {
            closeQuietly(prepared);
            throw failure(statement, e);
        }
    }

    @Override
    public void executeDml(IDmlStatement statement) {
        try (PreparedStatement prepared = prepare(statement, null)) {
            prepared.executeUpdate();
        } catch (SQLException e) {
            throw failure(statement, e);
        }
    }

    @Override
    public void executeDmlBatch(IInsertStatement statement, List<? extends IHostParameterContainer> rows) {
        checkOpen(statement);
        if (rows.isEmpty()) {
            return;
        }
        try (PreparedStatement prepared = connection.prepareStatement(statement.getSql())) {
            for (IHostParameterContainer row : rows) {
                JdbcValues.bind(prepared, statement.getParameters(row));
                prepared.addBatch();
            }
            prepared.executeBatch();
        } catch (SQLException e) {
            throw failure(statement, e);
        }
    }

    @Override
    public void beginTransaction() {
        checkOpen(null);
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException("Cannot begin a transaction", e);
        }
    }

    @Override
    public void commit() {
        checkOpen(null);
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new RuntimeException("Commit failed", e);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        for (CursorRowSet cursor : new ArrayList<>(openCursors)) {
            cursor.close();
        }
        closed = true;
        try (Connection ignored = connection) {
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Closing the connection failed", e);
        }
    }

    /**
     * A statement with its values bound; named host parameters come from {@code hostParameters}.
     */
    private PreparedStatement prepare(IStatement statement, IHostParameterContainer hostParameters) {
        checkOpen(statement);
        PreparedStatement prepared = null;
        try {
            prepared = connection.prepareStatement(statement.getSql());
            JdbcValues.bind(prepared, statement.getParameters(hostParameters));
            return prepared;
        } catch (SQLException | RuntimeException e) {
            closeQuietly(prepared);
            throw e instanceof SQLException ? failure(statement, (SQLException) e) : (RuntimeException) e;
        }
    }

    private void checkOpen(IStatement statement) {
        if (closed) {
            throw new IllegalStateException("The connection is closed");
        }
        if (statement != null && !dependencies.knowsTable(statement.getTableName())) {
            throw new IllegalArgumentException("Table " + statement.getTableName()
                    + " is not among the views of this connection");
        }
    }

    private static RuntimeException failure(IStatement statement, SQLException e) {
        return new RuntimeException("Failed: " + statement.getSql(), e);
    }

    private static void closeQuietly(PreparedStatement prepared) {
        if (prepared != null) {
            try {
                prepared.close();
            } catch (SQLException e) {
                // the first failure is the one reported
            }
        }
    }
}
