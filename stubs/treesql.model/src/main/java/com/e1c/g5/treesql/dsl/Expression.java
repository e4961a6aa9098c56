// Stand-in for the host platform's class: a condition or value expression.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * An SQL fragment with a {@code ?} for each of its values.
 */
public class Expression implements IExpression {

    final String sql;
    final List<Object> parameters;

    Expression(String sql, List<Object> parameters) {
        this.sql = sql;
        this.parameters = parameters;
    }

    public Expression and(IExpression other) {
        return join("AND", other);
    }

    public Expression or(IExpression other) {
        return join("OR", other);
    }

    private Expression join(String operator, IExpression other) {
        Expression right = of(other);
        return new Expression("(" + sql + " " + operator + " " + right.sql + ")",
                concat(parameters, right.parameters));
    }

    static Expression of(IExpression expression) {
        if (!(expression instanceof Expression)) {
            throw new IllegalArgumentException("Not built by QueryConstruct or Expressions: " + expression);
        }
        return (Expression) expression;
    }

    static List<Object> concat(List<Object> first, List<Object> second) {
        List<Object> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }
}
