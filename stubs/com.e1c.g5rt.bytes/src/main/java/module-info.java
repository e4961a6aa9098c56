// Stand-in for the host platform's byte string module.
module com.e1c.g5rt.bytes {
    exports com.e1c.g5rt.bytes;
}
