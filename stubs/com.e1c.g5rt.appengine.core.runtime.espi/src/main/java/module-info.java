// Stand-in for the host platform's runtime service provider interfaces.
module com.e1c.g5rt.appengine.core.runtime.espi {
    requires transitive com.e1c.g5rt.appengine.core.variant.shared;

    exports com.e1c.g5rt.appengine.core.runtime.espi;
}
