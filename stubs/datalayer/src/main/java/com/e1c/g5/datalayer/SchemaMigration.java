// Stand-in for the host platform's class: migration of tables from one set of views to another.
package com.e1c.g5.datalayer;

import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.ColumnType;
import com.e1c.g5.datalayer.views.construction.FieldSpec;
import com.e1c.g5.datalayer.views.construction.IndexSpec;
import com.e1c.g5.datalayer.views.construction.TableView;
import com.e1c.g5rt.datalayer.database.internal.JdbcConnections;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates, rebuilds and drops the tables of views. A changed table is rebuilt as a new table under
 * a temporary name, filled from the old one, and renamed after the old one is dropped; its indices
 * are created last, so an index name the old table used is free again. Index names are prefixed
 * with the table name because H2 index names are unique per schema.
 * <p>
 * Runs in one transaction, but H2 commits at every CREATE, DROP and ALTER, so only the row copies
 * between them are rolled back on failure.
 */
final class SchemaMigration {

    private final Connection connection;
    private final Map<String, String> renames;

    SchemaMigration(Connection connection, Map<String, String> renames) {
        this.connection = connection;
        this.renames = renames;
    }

    void migrate(Collection<ITableView> fromViews, Collection<ITableView> toViews) throws SQLException {
        Map<String, TableView> from = byName(fromViews);
        Map<String, TableView> to = byName(toViews);
        connection.setAutoCommit(false);
        try {
            for (TableView view : to.values()) {
                TableView old = from.get(view.getName());
                if (!JdbcConnections.tableExists(connection, view.getName())) {
                    create(view.getName(), view);
                    createIndices(view);
                } else if (old != null && differ(old, view)) {
                    rebuild(old, view);
                }
            }
            for (TableView view : from.values()) {
                if (!to.containsKey(view.getName())) {
                    execute("DROP TABLE IF EXISTS " + quote(view.getName()));
                }
            }
            connection.commit();
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    private void rebuild(TableView old, TableView view) throws SQLException {
        String table = view.getName();
        String temporary = table + "_migrating";
        execute("DROP TABLE IF EXISTS " + quote(temporary));
        create(temporary, view);

        List<String> targets = new ArrayList<>();
        List<String> sources = new ArrayList<>();
        for (FieldSpec field : columns(view)) {
            String source = sourceOf(table, field.getName(), old);
            if (source != null) {
                targets.add(quote(field.getName()));
                sources.add(quote(source));
            }
        }
        if (!targets.isEmpty()) {
            execute("INSERT INTO " + quote(temporary) + " (" + String.join(", ", targets) + ") SELECT "
                    + String.join(", ", sources) + " FROM " + quote(table));
        }
        execute("DROP TABLE " + quote(table));
        execute("ALTER TABLE " + quote(temporary) + " RENAME TO " + quote(table));
        createIndices(view);
    }

    /**
     * The old column a new column takes its values from: the renamed one, the one of the same
     * name, or null for none.
     */
    private String sourceOf(String table, String column, TableView old) {
        String renamed = renames.get(table + "." + column);
        String source = renamed != null ? renamed : column;
        for (FieldSpec field : columns(old)) {
            if (field.getName().equals(source)) {
                return source;
            }
        }
        if (renamed != null) {
            throw new IllegalArgumentException("No column " + renamed + " in " + table + " to rename to " + column);
        }
        return null;
    }

    private void create(String table, TableView view) throws SQLException {
        execute("CREATE TABLE " + quote(table) + " (" + columnDefinitions(view) + ")");
    }

    private void createIndices(TableView view) throws SQLException {
        for (IndexSpec index : view.getIndices()) {
            List<String> columns = new ArrayList<>();
            for (String column : index.getColumns()) {
                columns.add(quote(column));
            }
            execute("CREATE INDEX " + quote(view.getName() + "_" + index.getName()) + " ON "
                    + quote(view.getName()) + " (" + String.join(", ", columns) + ")");
        }
    }

    private void execute(String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private static boolean differ(TableView old, TableView view) {
        return !columnDefinitions(old).equals(columnDefinitions(view))
                || !indexDefinitions(old).equals(indexDefinitions(view));
    }

    /**
     * The column and primary key definitions of CREATE TABLE. A default value goes into the DDL as
     * a numeric literal, because DDL takes no parameters.
     */
    private static String columnDefinitions(TableView view) {
        List<String> definitions = new ArrayList<>();
        for (FieldSpec field : view.getKeyFields()) {
            definitions.add(columnDefinition(field, true));
        }
        for (FieldSpec field : view.getFields()) {
            definitions.add(columnDefinition(field, false));
        }
        if (!view.getKeyFields().isEmpty()) {
            List<String> key = new ArrayList<>();
            for (FieldSpec field : view.getKeyFields()) {
                key.add(quote(field.getName()));
            }
            definitions.add("PRIMARY KEY (" + String.join(", ", key) + ")");
        }
        return String.join(", ", definitions);
    }

    private static String columnDefinition(FieldSpec field, boolean key) {
        StringBuilder definition = new StringBuilder(quote(field.getName())).append(' ')
                .append(sqlType(field.getType()));
        if (field.getDefaultValue() != null) {
            definition.append(" DEFAULT ").append(field.getDefaultValue().toPlainString());
        }
        if (key || !field.isNullable()) {
            definition.append(" NOT NULL");
        }
        return definition.toString();
    }

    /**
     * string(n) and bytes(n) with n = 0 take H2's largest length; number(n) holds whole numbers of
     * n digits; an instant is kept to the nanosecond in UTC.
     */
    private static String sqlType(ColumnType type) {
        int length = type.getLength();
        switch (type.getKind()) {
            case STRING:
                return length > 0 ? "CHARACTER VARYING(" + length + ")" : "CHARACTER VARYING";
            case NUMBER:
                return "NUMERIC(" + length + ")";
            case INTEGER_ID:
                return "INTEGER";
            case INSTANT:
                return "TIMESTAMP(9) WITH TIME ZONE";
            case BYTES:
                return length > 0 ? "BINARY VARYING(" + length + ")" : "BINARY VARYING";
            case BOOLEAN:
                return "BOOLEAN";
            default:
                throw new IllegalArgumentException("Unknown column type " + type.getKind());
        }
    }

    private static List<String> indexDefinitions(TableView view) {
        List<String> definitions = new ArrayList<>();
        for (IndexSpec index : view.getIndices()) {
            definitions.add(index.getName() + index.getColumns());
        }
        return definitions;
    }

    private static List<FieldSpec> columns(TableView view) {
        List<FieldSpec> columns = new ArrayList<>(view.getKeyFields());
        columns.addAll(view.getFields());
        return columns;
    }

    private static Map<String, TableView> byName(Collection<ITableView> views) {
        Map<String, TableView> byName = new LinkedHashMap<>();
        for (ITableView view : views) {
            if (!(view instanceof TableView)) {
                throw new IllegalArgumentException("Not built by SystemViews: " + view);
            }
            byName.put(view.getName(), (TableView) view);
        }
        return byName;
    }

    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
