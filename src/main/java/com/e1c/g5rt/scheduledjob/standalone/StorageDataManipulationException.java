/*
 * Unchecked StorageException subtype that wraps the exception causing a data-manipulation failure.
 */
package com.e1c.g5rt.scheduledjob.standalone;

public final class StorageDataManipulationException extends StorageException {

    public StorageDataManipulationException(Exception e) {
        super(e);
    }

}
