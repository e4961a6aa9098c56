// Stand-in for the host platform's SQL names module.
module com._1c.dmf.sql {
    exports com._1c.dmf.sql;
}
