// Stand-in for the host platform's class: the event log.
package com.e1c.g5rt.eventlog.clientapi;

public interface IEventLog {

    void register(EventInfo event);

    /**
     * Registers the event inside the given operation.
     */
    void register(EventInfo event, OperationContextId operation);

    OperationContextId startOperation(EventInfo operation);

    void finishOperation(OperationContextId operation);
}
