// Stand-in for the host platform's class: rows read in full.
package com.e1c.g5.datalayer;

import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;

import java.util.Iterator;
import java.util.List;

final class ReadRowSet implements ITreeSqlRowSet {

    private final List<ITreeSqlRow> rows;

    ReadRowSet(List<ITreeSqlRow> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<ITreeSqlRow> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        // nothing is held
    }
}
