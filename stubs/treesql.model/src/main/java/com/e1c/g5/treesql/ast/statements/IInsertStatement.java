// Stand-in for the host platform's class: an insert.
package com.e1c.g5.treesql.ast.statements;

public interface IInsertStatement extends IDmlStatement {
}
