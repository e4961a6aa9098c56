// Stand-in for the host platform's class: a query.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.g5.treesql.ast.expressions.IExpression;

public interface SelectStatement extends IStatement {

    /**
     * The same query with its rows ordered by the items: {@code field(..)} (ascending),
     * {@code field(..).asc()} or {@code field(..).desc()}. Replaces an earlier order.
     */
    SelectStatement orderBy(IExpression... items);
}
