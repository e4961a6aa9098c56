/*
 * Unchecked StorageException subtype that wraps the exception causing a connection failure.
 */
package com.e1c.g5rt.scheduledjob.standalone;

public final class StorageConnectionException extends StorageException {

    public StorageConnectionException(Exception e) {
        super(e);
    }

}
