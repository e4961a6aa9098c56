// Stand-in for the host platform's class: a column of a view.
package com.e1c.g5.datalayer.views.construction;

import java.math.BigDecimal;

public final class FieldSpec {

    private final String name;
    private final ColumnType type;
    private final boolean nullable;
    private final BigDecimal defaultValue;

    FieldSpec(String name, ColumnType type, boolean nullable, BigDecimal defaultValue) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public ColumnType getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * The value a row gets when none is written, or null for none.
     */
    public BigDecimal getDefaultValue() {
        return defaultValue;
    }
}
