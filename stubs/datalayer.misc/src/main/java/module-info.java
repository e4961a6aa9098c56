// Stand-in for the host platform's data layer naming helpers module.
module datalayer.misc {
    exports com.e1c.g5.datalayer.types.misc;
}
