// Stand-in for the host platform's class: the older (V0) form of a background job descriptor.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;

import com.e1c.g5rt.bytes.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The background job descriptor as the first storage version kept it: a handler name and its
 * serialized parameters. {@link a#a(b)} turns it into the current form.
 */
public final class b {

    private final String name;
    private final List<ByteString> parameters;

    public b(String name, Collection<ByteString> parameters) {
        this.name = name;
        this.parameters = Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    public String getName() {
        return name;
    }

    public List<ByteString> getParameters() {
        return parameters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof b && name.equals(((b) o).name) && parameters.equals(((b) o).parameters);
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
