// Stand-in for the host platform's class: an insert, update or delete rendered to SQL.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.statements.IDmlStatement;

import java.util.List;

class Dml extends RenderedStatement implements IDmlStatement {

    Dml(String table, String sql, List<Object> parameters) {
        super(table, sql, parameters);
    }
}
