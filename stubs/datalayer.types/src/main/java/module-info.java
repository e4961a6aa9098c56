// Stand-in for the host platform's qualified names module.
module datalayer.types {
    exports com.e1c.g5rt.types.utils;
}
