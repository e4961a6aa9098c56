// Stand-in for the host platform's event log client module.
module com.e1c.g5rt.eventlog.clientapi {
    requires transitive org.threeten.bp;
    requires org.slf4j;

    exports com.e1c.g5rt.eventlog.clientapi;
}
