// Stand-in for the host platform's class: a column of the queried table.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.Collections;
import java.util.List;

/**
 * A column; its comparisons bind the value as a parameter.
 */
public final class FieldExpression extends Expression {

    FieldExpression(String name) {
        super(QueryConstruct.quote(name), List.of());
    }

    /**
     * Ascending order, for {@code orderBy}.
     */
    public IExpression asc() {
        return new Expression(sql + " ASC", List.of());
    }

    /**
     * Descending order, for {@code orderBy}.
     */
    public IExpression desc() {
        return new Expression(sql + " DESC", List.of());
    }

    public Expression eq(Object value) {
        return compare("=", value);
    }

    public Expression lt(Object value) {
        return compare("<", value);
    }

    public Expression le(Object value) {
        return compare("<=", value);
    }

    public Expression ge(Object value) {
        return compare(">=", value);
    }

    private Expression compare(String operator, Object value) {
        return new Expression(sql + " " + operator + " ?", Collections.singletonList(value));
    }
}
