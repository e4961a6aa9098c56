// Stand-in for the host platform's class: conversion of values to and from JDBC.
package com.e1c.g5.datalayer;

import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Instant;

/**
 * Instants go to the database as UTC timestamps with nanoseconds, byte strings as bytes; numbers
 * come back as BigDecimal.
 */
final class JdbcValues {

    private JdbcValues() {
    }

    static void bind(PreparedStatement statement, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            int index = i + 1;
            if (value == null) {
                statement.setNull(index, Types.NULL);
            } else if (value instanceof Instant) {
                Instant instant = (Instant) value;
                statement.setObject(index, OffsetDateTime.ofInstant(
                        java.time.Instant.ofEpochSecond(instant.getEpochSecond(), instant.getNano()),
                        ZoneOffset.UTC));
            } else if (value instanceof ByteString) {
                statement.setBytes(index, ((ByteString) value).toByteArray());
            } else if (value instanceof String || value instanceof Integer || value instanceof Long
                    || value instanceof BigDecimal || value instanceof Boolean) {
                statement.setObject(index, value);
            } else {
                throw new IllegalArgumentException("Cannot bind a " + value.getClass().getName());
            }
        }
    }

    /**
     * The current row, by column label.
     */
    static Map<String, Object> read(ResultSet resultSet) throws SQLException {
        ResultSetMetaData metaData = resultSet.getMetaData();
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            row.put(metaData.getColumnLabel(i), convert(resultSet.getObject(i)));
        }
        return row;
    }

    private static Object convert(Object value) {
        if (value instanceof OffsetDateTime) {
            java.time.Instant instant = ((OffsetDateTime) value).toInstant();
            return Instant.ofEpochSecond(instant.getEpochSecond(), instant.getNano());
        } else if (value instanceof byte[]) {
            return ByteString.copyFrom((byte[]) value);
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return value;
    }
}
