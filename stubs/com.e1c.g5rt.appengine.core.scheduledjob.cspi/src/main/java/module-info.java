// Stand-in for the host platform's scheduled-job client SPI: what an application hands to the
// scheduled-job back end.
module com.e1c.g5rt.appengine.core.scheduledjob.cspi {
    requires transitive com.e1c.g5rt.appengine.core.scheduledjob.espi;
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.eventlog.clientapi;

    exports com.e1c.g5rt.appengine.core.scheduledjob.cspi;
}
