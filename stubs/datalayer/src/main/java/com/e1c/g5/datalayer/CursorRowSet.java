// Stand-in for the host platform's class: rows read from an open cursor.
package com.e1c.g5.datalayer;

import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Reads a row when the iterator reaches it; the statement stays open until {@link #close()}. Can
 * be iterated once.
 */
final class CursorRowSet implements ITreeSqlRowSet {

    private final PreparedStatement statement;
    private final ResultSet resultSet;
    private final List<CursorRowSet> openCursors;
    private boolean iterated;
    private boolean closed;

    /**
     * @param openCursors the connection's open cursors, which this one leaves when closed
     */
    CursorRowSet(PreparedStatement statement, ResultSet resultSet, List<CursorRowSet> openCursors) {
        this.statement = statement;
        this.resultSet = resultSet;
        this.openCursors = openCursors;
    }

    @Override
    public Iterator<ITreeSqlRow> iterator() {
        if (iterated) {
            throw new IllegalStateException("A cursor can be iterated once");
        }
        iterated = true;
        return new Iterator<ITreeSqlRow>() {

            private ITreeSqlRow next;

            @Override
            public boolean hasNext() {
                if (next == null && !closed) {
                    try {
                        if (resultSet.next()) {
                            next = new JdbcRow(JdbcValues.read(resultSet));
                        }
                    } catch (SQLException e) {
                        throw new RuntimeException("Reading a row failed", e);
                    }
                }
                return next != null;
            }

            @Override
            public ITreeSqlRow next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ITreeSqlRow row = next;
                next = null;
                return row;
            }
        };
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        openCursors.remove(this);
        try {
            statement.close();
        } catch (SQLException e) {
            throw new RuntimeException("Closing a cursor failed", e);
        }
    }
}
