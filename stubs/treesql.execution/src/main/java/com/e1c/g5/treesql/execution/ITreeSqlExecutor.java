// Stand-in for the host platform's class: runs statements that change rows.
package com.e1c.g5.treesql.execution;

import com.e1c.g5.treesql.ast.statements.IDmlStatement;

public interface ITreeSqlExecutor {

    /**
     * Runs an insert, update or delete; outside a transaction it commits on its own.
     */
    void executeDml(IDmlStatement statement);
}
