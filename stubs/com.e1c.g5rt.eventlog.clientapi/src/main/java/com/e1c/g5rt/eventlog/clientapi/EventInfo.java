// Stand-in for the host platform's class: an event with its properties.
package com.e1c.g5rt.eventlog.clientapi;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventInfo {

    private final EventName name;
    private final EventImportance importance;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public EventInfo(EventName name, EventImportance importance) {
        this.name = name;
        this.importance = importance;
    }

    /**
     * Sets a property; a null value is kept as null.
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public EventName getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "(" + importance + ")" + properties;
    }
}
