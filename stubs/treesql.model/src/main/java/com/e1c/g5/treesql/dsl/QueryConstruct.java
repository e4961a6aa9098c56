// Stand-in for the host platform's class: builders of statements.
package com.e1c.g5.treesql.dsl;

import com.e1c.annotations.Nullable;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.IDmlStatement;
import com.e1c.g5.treesql.ast.statements.IInsertStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Statements render to SQL in which identifiers are quoted (case kept) and every value is a
 * {@code ?} parameter.
 */
public final class QueryConstruct {

    private QueryConstruct() {
    }

    public static FieldExpression field(String name) {
        return new FieldExpression(name);
    }

    public static List<IExpression> fields(String... names) {
        List<IExpression> fields = new ArrayList<>(names.length);
        for (String name : names) {
            fields.add(field(name));
        }
        return fields;
    }

    public static TableName from(String table) {
        return new TableName(table);
    }

    public static WhereClause where(IExpression condition) {
        return new WhereClause(Expression.of(condition));
    }

    public static SelectStatement selectQuery(SelectList selectList, TableName from) {
        return selectQuery(selectList, from, null);
    }

    public static SelectStatement selectQuery(SelectList selectList, TableName from, @Nullable WhereClause where) {
        StringBuilder sql = new StringBuilder("SELECT ");
        List<Object> parameters = new ArrayList<>();
        for (int i = 0; i < selectList.items.size(); i++) {
            Expression item = selectList.items.get(i);
            sql.append(i == 0 ? "" : ", ").append(item.sql);
            parameters.addAll(item.parameters);
        }
        sql.append(" FROM ").append(quote(from.name));
        appendWhere(sql, parameters, where);
        return new Select(from.name, sql.toString(), parameters);
    }

    public static TableName into(String table) {
        return new TableName(table);
    }

    public static ColumnList columns(String... names) {
        return new ColumnList(List.of(names));
    }

    /**
     * Named host parameters, one per column, bound from the container given at execution.
     */
    public static ValueList parameters(String... names) {
        List<Object> items = new ArrayList<>(names.length);
        for (String name : names) {
            items.add(new ValueList.HostParameter(name));
        }
        return new ValueList(items);
    }

    /**
     * Values, one per column: String, Integer, Long, BigDecimal, Boolean,
     * org.threeten.bp.Instant, ByteString or null.
     */
    public static ValueList values(Object... values) {
        return new ValueList(Collections.unmodifiableList(Arrays.asList(values.clone())));
    }

    public static IInsertStatement insert(TableName into, ColumnList columns, ValueList values) {
        checkSameSize(columns, values);
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(into.name)).append(" (");
        for (int i = 0; i < columns.names.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(columns.names.get(i)));
        }
        sql.append(") VALUES (");
        for (int i = 0; i < columns.names.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        return new Insert(into.name, sql.toString(), values.items);
    }

    /**
     * UPDATE table SET column = value, ... [WHERE ...]; without a condition every row is updated.
     */
    public static IDmlStatement update(String table, ColumnList columns, ValueList values,
            @Nullable WhereClause where) {
        checkSameSize(columns, values);
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(table)).append(" SET ");
        for (int i = 0; i < columns.names.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(quote(columns.names.get(i))).append(" = ?");
        }
        List<Object> parameters = new ArrayList<>(values.items);
        appendWhere(sql, parameters, where);
        return new Dml(table, sql.toString(), parameters);
    }

    /**
     * DELETE FROM table [WHERE ...]; without a condition every row is deleted.
     */
    public static IDmlStatement delete(String table, @Nullable WhereClause where) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(table));
        List<Object> parameters = new ArrayList<>();
        appendWhere(sql, parameters, where);
        return new Dml(table, sql.toString(), parameters);
    }

    /**
     * A quoted SQL identifier.
     */
    static String quote(String identifier) {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }

    private static void appendWhere(StringBuilder sql, List<Object> parameters, @Nullable WhereClause where) {
        if (where != null) {
            sql.append(" WHERE ").append(where.condition.sql);
            parameters.addAll(where.condition.parameters);
        }
    }

    private static void checkSameSize(ColumnList columns, ValueList values) {
        if (columns.names.size() != values.items.size()) {
            throw new IllegalArgumentException(columns.names.size() + " columns but "
                    + values.items.size() + " values");
        }
    }
}
