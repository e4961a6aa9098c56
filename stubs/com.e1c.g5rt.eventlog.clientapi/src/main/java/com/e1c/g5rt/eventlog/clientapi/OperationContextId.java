// Stand-in for the host platform's class: the id of an operation in the event log.
package com.e1c.g5rt.eventlog.clientapi;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

public final class OperationContextId {

    private final UUID id;

    private OperationContextId(UUID id) {
        this.id = id;
    }

    public static OperationContextId create() {
        return new OperationContextId(UUID.randomUUID());
    }

    public String serializeToBase64String() {
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        return Base64.getEncoder().encodeToString(buffer.array());
    }

    public static OperationContextId deserializeFromBase64String(String base64) {
        ByteBuffer buffer = ByteBuffer.wrap(Base64.getDecoder().decode(base64));
        return new OperationContextId(new UUID(buffer.getLong(), buffer.getLong()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OperationContextId && id.equals(((OperationContextId) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
