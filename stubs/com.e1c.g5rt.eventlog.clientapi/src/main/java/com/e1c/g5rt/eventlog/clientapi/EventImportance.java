// Stand-in for the host platform's class: how important an event is.
package com.e1c.g5rt.eventlog.clientapi;

public enum EventImportance {
    GENERAL,
    MINOR
}
