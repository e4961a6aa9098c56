// Stand-in for the host platform's class: builders of expressions.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

public final class Expressions {

    private Expressions() {
    }

    public static Expression isNull(IExpression expression) {
        Expression operand = Expression.of(expression);
        return new Expression(operand.sql + " IS NULL", operand.parameters);
    }
}
