// Stand-in for the host platform's class: a statement ready to run.
package com.e1c.g5.treesql.ast.statements;

import com.e1c.annotations.Nullable;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.List;

/**
 * The rendered form the executing side reads: the table, the SQL text and its parameters.
 */
public interface IStatement {

    /**
     * The table the statement reads or writes.
     */
    String getTableName();

    /**
     * SQL with quoted identifiers and a {@code ?} for every value.
     */
    String getSql();

    /**
     * The values for the {@code ?}s in order; a named host parameter takes the value of the same
     * name from {@code hostParameters}, which may be null when the statement has none.
     */
    List<Object> getParameters(@Nullable IHostParameterContainer hostParameters);
}
