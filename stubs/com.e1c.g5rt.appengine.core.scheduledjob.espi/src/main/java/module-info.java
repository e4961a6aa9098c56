// Stand-in for the host platform's scheduled-job API: job requests and descriptions, results, the
// control and results service interfaces, and the schedule, repeat and keeping rules.
// Jackson is not needed to compile it, hence no warning that the module the packages open to is
// missing.
@SuppressWarnings("module")
module com.e1c.g5rt.appengine.core.scheduledjob.espi {
    requires transitive com.e1c.g5rt.bytes;
    requires transitive org.threeten.bp;

    exports com.e1c.g5rt.appengine.core.scheduledjob.espi;
    exports com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping;
    exports com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats;
    exports com.e1c.g5rt.appengine.core.scheduledjob.espi.retry;
    exports com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules;

    // Jackson reads and writes these values (their bindings are in the scheduled-job json module).
    opens com.e1c.g5rt.appengine.core.scheduledjob.espi to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.appengine.core.scheduledjob.espi.retry to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules to com.fasterxml.jackson.databind;
}
