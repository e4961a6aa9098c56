// Stand-in for the host platform's class: the id of an application.
package com.e1c.g5rt.appengine.core.variant.shared.application;

import com.e1c.g5rt.bytes.ByteString;

public final class G5ApplicationId {

    private final ByteString id;

    public G5ApplicationId(ByteString id) {
        this.id = id;
    }

    public ByteString getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof G5ApplicationId && id.equals(((G5ApplicationId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toStringUtf8();
    }
}
