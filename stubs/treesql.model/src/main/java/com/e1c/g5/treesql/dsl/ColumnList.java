// Stand-in for the host platform's class: the columns an insert or update writes.
package com.e1c.g5.treesql.dsl;

import java.util.List;

public final class ColumnList {

    final List<String> names;

    ColumnList(List<String> names) {
        this.names = names;
    }
}
