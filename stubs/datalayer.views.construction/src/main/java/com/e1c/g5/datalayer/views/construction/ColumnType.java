// Stand-in for the host platform's class: the type of a view's column.
package com.e1c.g5.datalayer.views.construction;

public final class ColumnType {

    public enum Kind {
        /** Text of at most {@code length} characters; 0 for unbounded. */
        STRING,
        /** A whole number of at most {@code length} decimal digits. */
        NUMBER,
        /** A numeric id (a 32-bit integer). */
        INTEGER_ID,
        /** A point in time, to the nanosecond. */
        INSTANT,
        /** Bytes, at most {@code length}; 0 for unbounded. */
        BYTES,
        BOOLEAN
    }

    private final Kind kind;
    private final int length;

    ColumnType(Kind kind, int length) {
        this.kind = kind;
        this.length = length;
    }

    public Kind getKind() {
        return kind;
    }

    public int getLength() {
        return length;
    }
}
