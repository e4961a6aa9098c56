// Stand-in for the host platform's class: an in-memory event log that also writes each event to
// slf4j.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventLog implements IEventLog {

    private static final Logger LOGGER = LoggerFactory.getLogger("EventLog");

    private final List<EventInfo> events = new ArrayList<>();
    private final Map<OperationContextId, EventInfo> openOperations = new ConcurrentHashMap<>();

    @Override
    public synchronized void register(EventInfo event) {
        events.add(event);
        LOGGER.info("event={}", event);
    }

    @Override
    public synchronized void register(EventInfo event, OperationContextId operation) {
        events.add(event);
        LOGGER.info("operation={},event={}", operation, event);
    }

    @Override
    public OperationContextId startOperation(EventInfo operation) {
        OperationContextId id = OperationContextId.create();
        openOperations.put(id, operation);
        LOGGER.info("operation={},start={}", id, operation);
        return id;
    }

    @Override
    public void finishOperation(OperationContextId operation) {
        EventInfo info = openOperations.remove(operation);
        LOGGER.info("operation={},finish={}", operation, info);
    }

    /**
     * The events registered so far, in order.
     */
    public synchronized List<EventInfo> getEvents() {
        return new ArrayList<>(events);
    }
}
