// Stand-in for the host platform's class: the serialized parameters of a background job.
package com.e1c.g5rt.appengine.core.variant.shared.jobs;

import com.e1c.g5rt.bytes.ByteString;

import java.util.List;

public final class JobParams {

    private final List<ByteString> serializedObjects;

    private JobParams(List<ByteString> serializedObjects) {
        this.serializedObjects = serializedObjects;
    }

    public static JobParams fromSerializedObjects(ByteString... serializedObjects) {
        return new JobParams(List.of(serializedObjects));
    }

    public List<ByteString> getSerializedObjects() {
        return serializedObjects;
    }
}
