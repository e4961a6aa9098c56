// Stand-in for the host platform's database module: databases named by a JDBC URL, opened with H2.
module com.e1c.g5rt.datalayer.database {
    requires transitive com._1c.dmf.sql;
    requires java.sql;
    requires com.h2database;

    exports com.e1c.g5rt.datalayer.database;
    // Pooled JDBC connections for the data layer module only.
    exports com.e1c.g5rt.datalayer.database.internal to datalayer;
}
