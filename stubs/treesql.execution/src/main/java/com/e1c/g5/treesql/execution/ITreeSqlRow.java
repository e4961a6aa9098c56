// Stand-in for the host platform's class: one row a query returned.
package com.e1c.g5.treesql.execution;

import com.e1c.g5rt.bytes.ByteString;

import java.math.BigDecimal;

import org.threeten.bp.Instant;

/**
 * Columns are read by their plain name. The plain getters throw IllegalStateException for SQL
 * NULL, except {@link #getBytes}, which returns null; the {@code OrNull} getters return null.
 */
public interface ITreeSqlRow {

    String getString(String column);

    String getStringOrNull(String column);

    BigDecimal getNumber(String column);

    BigDecimal getNumberOrNull(String column);

    Instant getInstant(String column);

    Instant getInstantOrNull(String column);

    /**
     * The bytes, or null for SQL NULL.
     */
    ByteString getBytes(String column);

    ByteString getBytesOrNull(String column);

    boolean getBoolean(String column);

    Boolean getBooleanOrNull(String column);
}
