/*
 * Holds an exclusive lock on one scheduled job through ILockManager, keyed by the job's key
 * string. The static lockExclusive factories build an instance and acquire the lock before
 * returning it, so the caller receives a lock that is already held and should close it, typically
 * in try-with-resources. Each instance owns a random group id. close releases the locks under that
 * group and marks the instance closed, so a second close does nothing. If acquireLocks throws, the
 * exception leaves the factory and no instance reaches the caller.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.lock.espi.ILockManager;
import com.e1c.g5rt.appengine.core.lock.espi.LockMode;
import com.e1c.g5rt.appengine.core.lock.espi.LockSpec;
import com.e1c.g5rt.appengine.core.lock.espi.RangeSpec;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.variant.shared.a;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.UuidUtil;

import java.util.Collections;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Эксклюзивная блокировка регламентного задания через менеджер блокировок
 */
final class ScheduledJobLock implements AutoCloseable
{
	private static final Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

	/**
	 * Both factories pass this to acquireLocks as its timeout argument.
	 */
	public static final int TIMEOUT_SEC = 18;
	private final ILockManager lockManager;

	private final UUID groupId;
	private final String key;
	private final G5ApplicationId applicationId;

	private boolean closed = false;

	/**
	 * Only lockManager and key are null-checked, and applicationId is stored unchecked and handed
	 * to a.a as is.
	 */
	ScheduledJobLock(ILockManager lockManager, String key, G5ApplicationId applicationId)
	{
		this.lockManager = G5Preconditions.checkArgumentNotNull(lockManager);
		this.key = G5Preconditions.checkArgumentNotNull(key);
		this.applicationId = applicationId;
		groupId = UuidUtil.createRandomUUID();
	}

	/**
	 * Создать эксклюзивную блокировку на требуемое задание
	 */
	static ScheduledJobLock lockExclusive(ILockManager lockManager, j jobId, G5ApplicationId applicationId)
	{
		return new ScheduledJobLock(lockManager, jobId.I(), applicationId).lockExclusive(TIMEOUT_SEC);
	}

	/**
	 * Создать эксклюзивную блокировку на задание по его ключу
	 */
	static ScheduledJobLock lockExclusive(ILockManager lockManager, String key, G5ApplicationId applicationId)
	{
		return new ScheduledJobLock(lockManager, key, applicationId).lockExclusive(TIMEOUT_SEC);
	}

	private ScheduledJobLock lockExclusive(int timeout)
	{
		var rangeSpec = RangeSpec.newEqualInstance(key);
		var lockSpec = new LockSpec("ScheduledJobs", Collections.singletonMap("ScheduledJobId", rangeSpec));
		// Each acquisition gets a fresh request id, while groupId stays fixed for the instance so
		// unlock can release by group.
		String requestId = UuidUtil.createRandomUUID().toString();
		try (@SuppressWarnings("unused") var withInfo = a.a(applicationId))
		{
			lockManager.acquireLocks(requestId, groupId, LockMode.EXCLUSIVE, Collections.singleton(lockSpec), timeout);
			LOGGER.trace("action=LOCKED,key={},groupId={}", key, groupId);
		}
		return this;
	}

	private void unlock()
	{
		lockManager.releaseLocks(Collections.singleton(groupId));
		try (@SuppressWarnings("unused") var withInfo = a.a(applicationId))
		{
			LOGGER.trace("action=UNLOCKED,key={},groupId={}", key, groupId);
		}
	}

	@Override
	public void close()
	{
		if (closed)
		{
			return;
		}
		// If unlock throws, closed stays false, so a later close tries the release again.
		unlock();
		closed = true;
	}
}
