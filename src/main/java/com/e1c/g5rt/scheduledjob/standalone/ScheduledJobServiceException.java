/*
 * Unchecked exception for scheduled-job service failures, built from either a message or a wrapped
 * cause.
 */
package com.e1c.g5rt.scheduledjob.standalone;

public final class ScheduledJobServiceException extends RuntimeException
{
	public ScheduledJobServiceException(String s)
	{
		super(s);
	}
	
	public ScheduledJobServiceException(Exception cause)
	{
		super(cause);
	}
}
