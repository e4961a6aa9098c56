// Stand-in for the host platform's class: the condition of a query, update or delete.
package com.e1c.g5.treesql.dsl;

public final class WhereClause {

    final Expression condition;

    WhereClause(Expression condition) {
        this.condition = condition;
    }
}
