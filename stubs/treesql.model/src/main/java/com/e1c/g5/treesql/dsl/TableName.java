// Stand-in for the host platform's class: the table of a query or insert.
package com.e1c.g5.treesql.dsl;

/**
 * The result of {@code QueryConstruct.from} and {@code QueryConstruct.into}.
 */
public final class TableName {

    final String name;

    TableName(String name) {
        this.name = name;
    }
}
