// Stand-in for the host platform's class: the name of an event.
package com.e1c.g5rt.eventlog.clientapi;

public final class EventName {

    private final String name;

    private EventName(String name) {
        this.name = name;
    }

    public static EventName single(String name) {
        return new EventName(name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventName && name.equals(((EventName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
