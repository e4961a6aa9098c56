package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.bytes.ByteString;

/**
 * Stored row of a scheduled job: an optional record id and the descriptor in serialized form.
 * Nothing here parses the bytes.
 */
public final class ScheduledJobEntity
{
	@Nullable
	private final String id;
	private final ByteString descriptor;

	/**
	 * @param id - id записи
	 * @param descriptor - сериализованное значение
	 */
	public ScheduledJobEntity(@Nullable String id, ByteString descriptor)
	{
		this.id = id;
		this.descriptor = descriptor;
	}

	/**
	 * @return id записи или null
	 */
	@Nullable
	public String getId()
	{
		return id;
	}

	/**
	 * @return сериализованное значение
	 */
	public ByteString getDescriptor()
	{
		return descriptor;
	}
}
