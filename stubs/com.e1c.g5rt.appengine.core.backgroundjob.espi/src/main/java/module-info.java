// Stand-in for the host platform's background job service module.
module com.e1c.g5rt.appengine.core.backgroundjob.espi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;
    requires transitive com.e1c.g5rt.eventlog.clientapi;
    requires transitive org.threeten.bp;
    requires com.e1c.g5rt.exceptions;

    exports com.e1c.g5rt.appengine.core.backgroundjob.espi;
}
