// Stand-in for the host platform's class: a statement rendered to SQL.
package com.e1c.g5.treesql.dsl;

import com.e1c.g5.treesql.ast.statements.IStatement;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL text and its parameters: values, or named host parameters resolved at execution.
 */
abstract class RenderedStatement implements IStatement {

    final String table;
    final String sql;
    final List<Object> parameters;

    RenderedStatement(String table, String sql, List<Object> parameters) {
        this.table = table;
        this.sql = sql;
        this.parameters = parameters;
    }

    @Override
    public String getTableName() {
        return table;
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public List<Object> getParameters(IHostParameterContainer hostParameters) {
        List<Object> values = new ArrayList<>(parameters.size());
        for (Object parameter : parameters) {
            if (parameter instanceof ValueList.HostParameter) {
                String name = ((ValueList.HostParameter) parameter).name;
                if (hostParameters == null) {
                    throw new IllegalArgumentException("No value for host parameter " + name);
                }
                values.add(hostParameters.getValue(name));
            } else {
                values.add(parameter);
            }
        }
        return values;
    }

    @Override
    public String toString() {
        return sql;
    }
}
