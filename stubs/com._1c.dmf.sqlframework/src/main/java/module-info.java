// Stand-in for the host platform's module com._1c.dmf.sqlframework: the library requires it but uses none of its types.
module com._1c.dmf.sqlframework {
}
