// Stand-in for the host platform's class: builders of view parts.
package com.e1c.g5.datalayer.views.construction;

import java.math.BigDecimal;
import java.util.List;

public final class Views {

    private Views() {
    }

    /**
     * The name of a system column; the plain column name.
     */
    public static String sysName(String name) {
        return name;
    }

    /**
     * The column named by a short name; the plain column name.
     */
    public static String name(String shortName) {
        return shortName;
    }

    public static List<FieldSpec> keyFields(FieldSpec... fields) {
        return List.of(fields);
    }

    public static List<FieldSpec> fields(FieldSpec... fields) {
        return List.of(fields);
    }

    /**
     * @param maxLength the most characters; 0 for unbounded
     */
    public static ColumnType string(int maxLength) {
        return new ColumnType(ColumnType.Kind.STRING, maxLength);
    }

    /**
     * @param digits the most decimal digits of a whole number
     */
    public static ColumnType number(int digits) {
        return new ColumnType(ColumnType.Kind.NUMBER, digits);
    }

    public static ColumnType instant() {
        return new ColumnType(ColumnType.Kind.INSTANT, 0);
    }

    /**
     * @param maxLength the most bytes; 0 for unbounded
     */
    public static ColumnType bytes(int maxLength) {
        return new ColumnType(ColumnType.Kind.BYTES, maxLength);
    }

    public static ColumnType bool() {
        return new ColumnType(ColumnType.Kind.BOOLEAN, 0);
    }

    public static FieldModifier nullable() {
        return new FieldModifier(true, null);
    }

    public static FieldModifier defaultValue(BigDecimal value) {
        return new FieldModifier(false, value);
    }

    public static List<IndexSpec> indices(IndexSpec... indices) {
        return List.of(indices);
    }

    /**
     * An index over the columns in the given order.
     */
    public static IndexSpec index(String name, String... columns) {
        return new IndexSpec(name, List.of(columns));
    }
}
