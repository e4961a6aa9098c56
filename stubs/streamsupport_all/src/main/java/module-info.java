// Stand-in for the host platform's module streamsupport_all: it only re-exports streamsupport.
module streamsupport_all {
    requires transitive streamsupport;
}
