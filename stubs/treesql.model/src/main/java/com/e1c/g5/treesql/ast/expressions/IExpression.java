// Stand-in for the host platform's class: an expression of a statement.
package com.e1c.g5.treesql.ast.expressions;

/**
 * Built by {@code QueryConstruct.field} and {@code Expressions}.
 */
public interface IExpression {
}
