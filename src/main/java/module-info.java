/**
 * Declares the standalone scheduled-job module, which depends on the app engine's scheduled-job
 * and background-job interfaces, Jackson, Guava, SLF4J, the ThreeTen backport, streamsupport and
 * data-layer and SQL libraries, and exports its main, results and workset packages.
 */
module com.e1c.g5rt.scheduledjob.standalone {
    requires com.e1c.g5rt.appengine.core.backgroundjob.espi;
    requires com.e1c.g5rt.appengine.core.scheduledjob.json;
    requires com.e1c.g5rt.appengine.core.scheduledjob.espi;

    requires com.fasterxml.jackson.annotation;
    requires com.fasterxml.jackson.core;
    requires com.fasterxml.jackson.databind;
    // Jackson's ThreeTen backport datatype lets JSON carry org.threeten.bp date-time values.
    requires com.fasterxml.jackson.datatype.threetenbp;
    requires com.google.common;
    requires org.slf4j;
    requires org.threeten.bp;
    // streamsupport supplies the java8.util.function Consumer and Supplier used by
    // IStorageExporter.
    requires streamsupport_all;

    requires com._1c.dmf.common;
    requires com._1c.dmf.sql;
    requires com._1c.dmf.sqlframework;
    requires com.e1c.annotations;
    requires com.e1c.g5i18n;
    requires datalayer;
    requires datalayer.misc;
    requires datalayer.types;
    requires datalayer.views;
    requires datalayer.views.construction;
    requires treesql.execution;
    requires treesql.model;

    requires com.e1c.g5rt.appengine.core.lock.espi;
    requires com.e1c.g5rt.appengine.core.runtime.espi;
    requires com.e1c.g5rt.appengine.core.scheduledjob.cspi;
    requires com.e1c.g5rt.appengine.core.variant.shared;

    requires com.e1c.g5rt.bytes;
    requires com.e1c.g5rt.datalayer.database;
    requires com.e1c.g5rt.utils.common;
    requires com.e1c.g5rt.utils.jackson;
    requires com.e1c.g5rt.appengine.core.context.rapi;
    requires com.e1c.g5rt.eventlog.clientapi;
    requires com.e1c.g5rt.exceptions;

    exports com.e1c.g5rt.scheduledjob.standalone;
    exports com.e1c.g5rt.scheduledjob.standalone.results;
    exports com.e1c.g5rt.scheduledjob.standalone.workset;

    // Lets com.e1c.g5i18n reflect on IMessageList when LocalizableFactory builds INSTANCE.
    opens com.e1c.g5rt.scheduledjob.standalone to com.e1c.g5i18n;
    // Only the internal package is opened to Jackson databind, so its classes can be read and
    // written reflectively without being exported.
    opens com.e1c.g5rt.scheduledjob.standalone.internal to com.fasterxml.jackson.databind;
}
