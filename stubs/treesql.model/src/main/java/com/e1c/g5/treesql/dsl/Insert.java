// Stand-in for the host platform's class: an insert rendered to SQL.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.statements.IInsertStatement;

import java.util.List;

final class Insert extends Dml implements IInsertStatement {

    Insert(String table, String sql, List<Object> parameters) {
        super(table, sql, parameters);
    }
}
