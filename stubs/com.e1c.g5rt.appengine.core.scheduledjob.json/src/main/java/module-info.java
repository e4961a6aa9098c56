// Stand-in for the host platform's scheduled-job JSON module: the Jackson bindings of the
// scheduled-job API values and the JSON forms that stored jobs use.
module com.e1c.g5rt.appengine.core.scheduledjob.json {
    requires transitive com.e1c.g5rt.appengine.core.scheduledjob.espi;
    requires transitive com.fasterxml.jackson.databind;

    exports com.e1c.g5rt.appengine.scheduledjob.json;
    exports com.e1c.g5rt.appengine.scheduledjob.json.keeping;
    exports com.e1c.g5rt.appengine.scheduledjob.json.repeats;

    opens com.e1c.g5rt.appengine.scheduledjob.json to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.appengine.scheduledjob.json.keeping to com.fasterxml.jackson.databind;
    opens com.e1c.g5rt.appengine.scheduledjob.json.repeats to com.fasterxml.jackson.databind;
}
