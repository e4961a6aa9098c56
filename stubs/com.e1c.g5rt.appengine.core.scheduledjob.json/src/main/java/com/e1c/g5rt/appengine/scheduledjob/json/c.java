// Stand-in for the host platform's class: the JSON form of a background job descriptor.
package com.e1c.g5rt.appengine.scheduledjob.json;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The JSON form of {@link a}: {@code {"name": ..., "parameters": [base64, ...]}}.
 */
public final class c {

    @JsonProperty("name")
    private final String name;
    // Declared as a concrete list, so the mapper's default typing adds no type id to it.
    @JsonProperty("parameters")
    private final ArrayList<ByteString> parameters;

    public c(a descriptor) {
        this(descriptor.a(), new ArrayList<>(descriptor.b()));
    }

    @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
    private c(@JsonProperty("name") String name,
            @JsonProperty("parameters") ArrayList<ByteString> parameters) {
        this.name = name;
        this.parameters = parameters == null ? new ArrayList<>() : parameters;
    }

    /**
     * The descriptor this form holds.
     */
    public a a() {
        return new a(name, parameters);
    }
}
