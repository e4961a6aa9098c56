// Stand-in for the host platform's tree SQL execution module: connections, row sets and rows.
module treesql.execution {
    requires transitive treesql.model;
    requires transitive com.e1c.g5rt.bytes;
    requires transitive org.threeten.bp;

    exports com.e1c.g5.treesql.execution;
    exports com.e1c.g5.treesql.execution.cache;
}
