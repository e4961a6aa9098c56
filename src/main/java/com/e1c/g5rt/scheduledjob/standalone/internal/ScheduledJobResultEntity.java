/*
 * Immutable holder for one stored scheduled-job result: the owning job id, an integer result id,
 * the serialized result bytes, and an optional keepTill instant.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

import org.threeten.bp.Instant;

public final class ScheduledJobResultEntity
{
	private final String scheduledJobId;
	private final int resultId;
	private final ByteString result;
	/**
	 * The constructor and the getter both pass a null keepTill through unchanged.
	 */
	@Nullable
	private final Instant keepTill;

	public ScheduledJobResultEntity(String scheduledJobId, int resultId, ByteString result, @Nullable Instant keepTill)
	{
		this.scheduledJobId = scheduledJobId;
		this.resultId = resultId;
		this.result = result;
		this.keepTill = keepTill;
	}

	public String getScheduledJobId()
	{
		return scheduledJobId;
	}

	public int getResultId()
	{
		return resultId;
	}

	public ByteString getResult()
	{
		return result;
	}

	@Nullable
	public Instant getKeepTill()
	{
		return keepTill;
	}
}
