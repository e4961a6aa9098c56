/*
 * Unchecked wrapper that carries a serialization failure as its cause.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

public final class JobSerializationException extends RuntimeException {

	public JobSerializationException(Throwable cause) {
		super(cause);
	}
}
