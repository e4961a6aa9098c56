// Stand-in for the host platform's module com.e1c.g5rt.appengine.core.context.rapi: the library requires it but uses none of its types.
module com.e1c.g5rt.appengine.core.context.rapi {
}
