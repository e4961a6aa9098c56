// Stand-in for the host platform's class: the columns a query returns.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.expressions.IExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SelectList {

    final List<Expression> items;

    private SelectList(List<Expression> items) {
        this.items = items;
    }

    public static SelectList select(IExpression... items) {
        return select(Arrays.asList(items));
    }

    public static SelectList select(List<? extends IExpression> items) {
        List<Expression> expressions = new ArrayList<>(items.size());
        for (IExpression item : items) {
            expressions.add(Expression.of(item));
        }
        return new SelectList(expressions);
    }
}
