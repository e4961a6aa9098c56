// Stand-in for the host platform's class: the name of a database object.
package com._1c.dmf.sql;


/**
 * A database object's name, taken exactly as written (case kept).
 */
public final class SqlIdentifier {

    private final String name;

    private SqlIdentifier(String name) {
        this.name = name;
    }

    public static SqlIdentifier name(String name) {
        return new SqlIdentifier(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
