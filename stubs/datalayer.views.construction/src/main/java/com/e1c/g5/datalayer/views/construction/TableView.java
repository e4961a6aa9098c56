// Stand-in for the host platform's class: a table definition.
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.List;

/**
 * A table: its name, the key fields (the primary key, in order), the other fields and the indices.
 */
public final class TableView implements ITableView {

    private final String name;
    private final List<FieldSpec> keyFields;
    private final List<FieldSpec> fields;
    private final List<IndexSpec> indices;

    TableView(String name, List<FieldSpec> keyFields, List<FieldSpec> fields, List<IndexSpec> indices) {
        this.name = name;
        this.keyFields = keyFields;
        this.fields = fields;
        this.indices = indices;
    }

    @Override
    public String getName() {
        return name;
    }

    public List<FieldSpec> getKeyFields() {
        return keyFields;
    }

    public List<FieldSpec> getFields() {
        return fields;
    }

    public List<IndexSpec> getIndices() {
        return indices;
    }

    @Override
    public String toString() {
        return name;
    }
}
