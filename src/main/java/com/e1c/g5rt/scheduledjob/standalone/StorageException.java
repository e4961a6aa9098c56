/*
 * Unchecked base for storage errors; every instance wraps a causing exception.
 */
package com.e1c.g5rt.scheduledjob.standalone;

public abstract class StorageException extends RuntimeException {

    public StorageException(Exception e) {
        super(e);
    }

}
