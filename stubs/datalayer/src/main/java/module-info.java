// Stand-in for the host platform's data layer module: tree SQL connections and schema migration
// over H2 through JDBC.
module datalayer {
    requires transitive com.e1c.g5rt.datalayer.database;
    requires transitive datalayer.views;
    requires transitive treesql.execution;
    requires datalayer.views.construction;
    requires java.sql;

    exports com.e1c.g5.datalayer;
}
