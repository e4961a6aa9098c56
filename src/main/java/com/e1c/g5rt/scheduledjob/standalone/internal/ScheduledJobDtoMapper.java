/*
 * Translates a standalone ScheduledJobStatus into the ScheduledJobStatusDto constant of the same
 * name, one to one.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobStatusDto;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;

/**
 * Маппер, преобразует статус регламентного задания в DTO
 */
public final class ScheduledJobDtoMapper
{
	private ScheduledJobDtoMapper()
	{
	}

	public static ScheduledJobStatusDto statusToDto(ScheduledJobStatus status)
	{
		// A null status makes the switch throw NullPointerException, and any ScheduledJobStatus
		// constant other than the five listed falls to default and throws
		// UnsupportedOperationException.
		switch (status)
		{
			case PENDING:
				return ScheduledJobStatusDto.PENDING;
			case RUNNING:
				return ScheduledJobStatusDto.RUNNING;
			case SUSPENDED:
				return ScheduledJobStatusDto.SUSPENDED;
			case INTERRUPTED:
				return ScheduledJobStatusDto.INTERRUPTED;
			case CANCELLING:
				return ScheduledJobStatusDto.CANCELLING;
			default:
				throw new UnsupportedOperationException();
		}
	}
}
