// Stand-in for the host platform's class: a query rendered to SQL.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.List;

final class Select extends RenderedStatement implements SelectStatement {

    /** The query without its ORDER BY. */
    private final String unorderedSql;
    private final List<Object> unorderedParameters;

    Select(String table, String sql, List<Object> parameters) {
        this(table, sql, parameters, sql, parameters);
    }

    private Select(String table, String sql, List<Object> parameters, String unorderedSql,
            List<Object> unorderedParameters) {
        super(table, sql, parameters);
        this.unorderedSql = unorderedSql;
        this.unorderedParameters = unorderedParameters;
    }

    @Override
    public SelectStatement orderBy(IExpression... items) {
        StringBuilder sql = new StringBuilder(unorderedSql).append(" ORDER BY ");
        List<Object> parameters = unorderedParameters;
        for (int i = 0; i < items.length; i++) {
            Expression item = Expression.of(items[i]);
            sql.append(i == 0 ? "" : ", ").append(item.sql);
            parameters = Expression.concat(parameters, item.parameters);
        }
        return new Select(table, sql.toString(), parameters, unorderedSql, unorderedParameters);
    }
}
