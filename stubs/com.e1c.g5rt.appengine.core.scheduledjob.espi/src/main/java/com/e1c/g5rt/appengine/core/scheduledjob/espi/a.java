// Stand-in for the host platform's class: the background job a scheduled job runs.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.bytes.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The background job a scheduled job runs: the name of the handler and its serialized
 * parameters.
 */
public final class a {

    private final String name;
    private final List<ByteString> parameters;

    /**
     * A handler with no parameters.
     */
    public a(String name) {
        this(name, Collections.emptyList());
    }

    public a(String name, Collection<ByteString> parameters) {
        this.name = name;
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    /**
     * The same job as the older descriptor form describes.
     */
    public a(b legacy) {
        this(legacy.getName(), legacy.getParameters());
    }

    /**
     * The handler name.
     */
    public String a() {
        return name;
    }

    /**
     * The serialized parameters, in order.
     */
    public List<ByteString> b() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a && name.equals(((a) o).name) && parameters.equals(((a) o).parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, parameters);
    }

    @Override
    public String toString() {
        return name + parameters;
    }
}
