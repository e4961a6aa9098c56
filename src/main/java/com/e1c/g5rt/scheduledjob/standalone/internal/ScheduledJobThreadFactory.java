/*
 * Names each new thread ScheduledJobThread- followed by a counter that starts at 1. The
 * AtomicInteger gives concurrent calls distinct numbers, and the numbering is per factory
 * instance.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nonnull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class ScheduledJobThreadFactory implements ThreadFactory
{
	public static final String THREAD_NAME_PREFIX = "ScheduledJobThread-";
	
	AtomicInteger indexer = new AtomicInteger(0);
	
	@Override
	public Thread newThread(@Nonnull Runnable r)
	{
		return new Thread(r, THREAD_NAME_PREFIX + indexer.incrementAndGet());
	}

}
