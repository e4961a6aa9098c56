// Stand-in for the host platform's table views module.
module datalayer.views {
    exports com.e1c.g5.datalayer.views;
}
