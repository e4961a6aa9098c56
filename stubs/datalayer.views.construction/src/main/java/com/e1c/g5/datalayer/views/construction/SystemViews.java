// Stand-in for the host platform's class: builders of system views.
package com.e1c.g5.datalayer.views.construction;

import com.e1c.g5.datalayer.views.ITableView;

import java.util.List;

public final class SystemViews {

    private SystemViews() {
    }

    public static ITableView systemView(String table, List<FieldSpec> keyFields, List<FieldSpec> fields) {
        return new TableView(table, keyFields, fields, List.of());
    }

    public static ITableView systemView(String table, List<FieldSpec> keyFields, List<FieldSpec> fields,
            List<IndexSpec> indices) {
        return new TableView(table, keyFields, fields, indices);
    }

    /**
     * A column that must hold a value.
     */
    public static FieldSpec systemField(String name, ColumnType type) {
        return new FieldSpec(name, type, false, null);
    }

    public static FieldSpec systemField(String name, ColumnType type, FieldModifier modifier) {
        return new FieldSpec(name, type, modifier.nullable, modifier.defaultValue);
    }

    public static ColumnType integerId() {
        return new ColumnType(ColumnType.Kind.INTEGER_ID, 0);
    }
}
