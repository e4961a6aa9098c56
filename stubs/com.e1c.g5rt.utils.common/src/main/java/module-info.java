// Stand-in for the host platform's common utilities module.
module com.e1c.g5rt.utils.common {
    requires transitive org.threeten.bp;

    exports com.e1c.g5rt.utils.common;
    exports com.e1c.g5rt.utils.common.io;
    exports com.e1c.g5rt.utils.common.time;
}
