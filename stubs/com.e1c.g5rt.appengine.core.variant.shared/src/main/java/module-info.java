// Stand-in for the host platform's shared variant module: application ids, job parameters and
// results, and the application scope.
module com.e1c.g5rt.appengine.core.variant.shared {
    requires transitive com.e1c.g5rt.bytes;
    requires transitive com.e1c.g5rt.utils.common;
    requires org.slf4j;

    exports com.e1c.g5rt.appengine.core.variant.shared;
    exports com.e1c.g5rt.appengine.core.variant.shared.application;
    exports com.e1c.g5rt.appengine.core.variant.shared.jobs;
}
