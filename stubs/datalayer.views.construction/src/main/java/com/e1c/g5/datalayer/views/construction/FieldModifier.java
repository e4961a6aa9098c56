// Stand-in for the host platform's class: a modifier of a view's column.
package com.e1c.g5.datalayer.views.construction;

import java.math.BigDecimal;

/**
 * Either "nullable" or a default value.
 */
public final class FieldModifier {

    final boolean nullable;
    final BigDecimal defaultValue;

    FieldModifier(boolean nullable, BigDecimal defaultValue) {
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }
}
