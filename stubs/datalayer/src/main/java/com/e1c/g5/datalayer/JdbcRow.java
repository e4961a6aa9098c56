// Stand-in for the host platform's class: one row read from a result set.
package com.e1c.g5.datalayer;

import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;
import java.util.Map;

import org.threeten.bp.Instant;

final class JdbcRow implements ITreeSqlRow {

    private final Map<String, Object> values;

    JdbcRow(Map<String, Object> values) {
        this.values = values;
    }

    @Override
    public String getString(String column) {
        return required(column, getStringOrNull(column));
    }

    @Override
    public String getStringOrNull(String column) {
        return get(column, String.class);
    }

    @Override
    public BigDecimal getNumber(String column) {
        return required(column, getNumberOrNull(column));
    }

    @Override
    public BigDecimal getNumberOrNull(String column) {
        return get(column, BigDecimal.class);
    }

    @Override
    public Instant getInstant(String column) {
        return required(column, getInstantOrNull(column));
    }

    @Override
    public Instant getInstantOrNull(String column) {
        return get(column, Instant.class);
    }

    @Override
    public ByteString getBytes(String column) {
        return getBytesOrNull(column);
    }

    @Override
    public ByteString getBytesOrNull(String column) {
        return get(column, ByteString.class);
    }

    @Override
    public boolean getBoolean(String column) {
        return required(column, getBooleanOrNull(column));
    }

    @Override
    public Boolean getBooleanOrNull(String column) {
        return get(column, Boolean.class);
    }

    private <T> T get(String column, Class<T> type) {
        if (!values.containsKey(column)) {
            throw new IllegalArgumentException("No column " + column + " in the row");
        }
        Object value = values.get(column);
        if (value != null && !type.isInstance(value)) {
            throw new IllegalStateException("Column " + column + " holds a " + value.getClass().getName()
                    + ", not a " + type.getName());
        }
        return type.cast(value);
    }

    private static <T> T required(String column, T value) {
        if (value == null) {
            throw new IllegalStateException("Column " + column + " is NULL");
        }
        return value;
    }
}
