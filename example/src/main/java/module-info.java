/**
 * Declares the example module, which reads the standalone scheduled-job library and the
 * background-job, lock, runtime, scheduled-job, database, event-log and data-layer modules it
 * builds on.
 */
module example {
    requires com.e1c.g5rt.scheduledjob.standalone;
    requires com.e1c.g5rt.appengine.core.backgroundjob.espi;
    requires com.e1c.g5rt.appengine.core.lock.espi;
    requires com.e1c.g5rt.appengine.core.runtime.espi;
    requires com.e1c.g5rt.appengine.core.scheduledjob.cspi;
    requires com.e1c.g5rt.appengine.core.scheduledjob.espi;
    requires com.e1c.g5rt.datalayer.database;
    requires com.e1c.g5rt.eventlog.clientapi;
    requires datalayer;
}
