// Stand-in for the host platform's class: the result a background job returns.
package com.e1c.g5rt.appengine.core.variant.shared.jobs;

import com.e1c.g5rt.bytes.ByteString;

public final class JobResult {

    private final Object result;

    private JobResult(Object result) {
        this.result = result;
    }

    /**
     * A result already serialized to bytes; null stands for "no result".
     */
    public static JobResult fromSerializedObject(ByteString result) {
        return new JobResult(result);
    }

    public boolean isSerializedByteString() {
        return result == null || result instanceof ByteString;
    }

    public Object result() {
        return result;
    }
}
