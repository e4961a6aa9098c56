// Stand-in for the host platform's Jackson utilities module: (de)serializers of the platform's
// common value types.
module com.e1c.g5rt.utils.jackson {
    requires transitive com.fasterxml.jackson.databind;
    requires transitive com.e1c.g5rt.bytes;

    exports com.e1c.g5rt.utils.jackson;
}
