// Stand-in for the host platform's module that builds table views.
module datalayer.views.construction {
    requires transitive datalayer.views;

    exports com.e1c.g5.datalayer.views.construction;
}
