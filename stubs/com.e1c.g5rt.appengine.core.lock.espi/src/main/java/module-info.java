// Stand-in for the host platform's lock manager module.
module com.e1c.g5rt.appengine.core.lock.espi {
    requires com.e1c.g5rt.exceptions;

    exports com.e1c.g5rt.appengine.core.lock.espi;
}
