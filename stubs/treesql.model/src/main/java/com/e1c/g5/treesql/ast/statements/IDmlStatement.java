// Stand-in for the host platform's class: a statement that changes rows.
package com.e1c.g5.treesql.ast.statements;

/**
 * An insert, update or delete.
 */
public interface IDmlStatement extends IStatement {
}
