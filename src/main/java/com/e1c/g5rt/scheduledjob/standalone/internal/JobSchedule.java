/*
 * Holds pending job starters in buckets keyed by whole second and sorted by time, for the
 * scheduler tick to drain in turn. Adding and moving starters take the shared read lock, so they
 * can run together, while drain takes the write lock only to unlink a bucket. A bucket is closed
 * after it is unlinked, so no starter can be added to it. Each job id sits in at most one bucket,
 * because every add first removes the same id from wherever it is.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import java8.util.stream.StreamSupport;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

final class JobSchedule {

	// Starters grouped by scheduled second, sorted by time
	private final ConcurrentSkipListMap<Instant, StartersContainer> map;

	// When writeLock, starters should not be added
	private final ReentrantReadWriteLock lock;

	JobSchedule() {
		map = new ConcurrentSkipListMap<>(Comparator.naturalOrder());
		lock = new ReentrantReadWriteLock();
	}

	void schedule(Instant instant, BackgroundJobStarter starter) {
		// Truncation puts all instants within one second in one bucket, for example 12:00:05.100
		// and 12:00:05.800.
		Instant truncated = instant.truncatedTo(ChronoUnit.SECONDS);
		lock.readLock().lock();
		try {
			// Removal and insert share one read lock, so drain cannot unlink the bucket in between
			// and the insert never meets a closed bucket.
			removeStarterWithoutLock(starter.getId());
			map.computeIfAbsent(truncated, k -> new StartersContainer()).add(starter);
		} finally {
			lock.readLock().unlock();
		}
	}

	void removeStarter(BackgroundJobId jobId) {
		lock.readLock().lock();
		try {
			removeStarterWithoutLock(jobId);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Stops at the first bucket that gives up the id, relying on one bucket per id. Closed buckets
	 * return null and are passed over.
	 */
	private void removeStarterWithoutLock(BackgroundJobId jobId) {
		for (StartersContainer container : map.values()) {
			if (container.removeWithId(jobId) != null) {
				break;
			}
		}
	}

	/**
	 * Each bucket gives up every one of the given starters it holds, and the scan ends once the
	 * count of removals equals the number of starters.
	 */
	void schedule(Instant instant, Collection<BackgroundJobStarter> starters) {
		Instant truncated = instant.truncatedTo(ChronoUnit.SECONDS);
		lock.readLock().lock();
		try {
			// Example: with three starters of which two are found in the first bucket, count is 1
			// and the scan goes on. Starters found nowhere keep count above zero, so every bucket
			// is visited.
			int count = starters.size();
			for (StartersContainer container : map.values()) {
				for (BackgroundJobStarter st : starters) {
					if (container.removeWithId(st.getId()) != null) {
						count -= 1;
					}
				}
				if (count == 0) {
					break;
				}
			}
			map.computeIfAbsent(truncated, k -> new StartersContainer()).addAll(starters);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Takes no lock, and a bucket already closed by drain still gives up nothing.
	 */
	void cancel(BackgroundJobId id) {
		removeStarterWithoutLock(id);
	}

	/**
	 * Visits every bucket, and closed ones add nothing. The result is empty when the application
	 * has no pending starters.
	 */
	List<BackgroundJobId> cancel(G5ApplicationId appId) {
		List<BackgroundJobId> removed = new ArrayList<>();
		for (Entry<Instant, StartersContainer> entry : map.entrySet()) {
			removed.addAll(entry.getValue().removeAllForApp(appId));
		}
		return removed;
	}

	/**
	 * A new map built from the buckets, so callers cannot change the schedule through it. A bucket
	 * closed mid-copy shows as an empty list.
	 */
	Map<Instant, List<BackgroundJobId>> getScheduled() {
		Map<Instant, List<BackgroundJobId>> scheduled = new HashMap<>();
		map.forEach((t, c) -> {
			scheduled.computeIfAbsent(t, i -> new ArrayList<>())
				.addAll(c.getJobsIds());
		});
		return scheduled;
	}

	/**
	 * A live ascending view of the skip-list keys. Its iterator is weakly consistent, so buckets
	 * removed or added while it runs do not make it fail.
	 */
	Iterable<Instant> sortedInstants() {
		return map.navigableKeySet();
	}

	/**
	 * Get starters for instant and remove them from schedule
	 */
	List<BackgroundJobStarter> drain(Instant instant) {
		Instant truncated = instant.truncatedTo(ChronoUnit.SECONDS);
		StartersContainer container = null;
		// The write lock waits for in-flight adds, so once the bucket is unlinked no add can reach
		// it. Copying the starters out happens after the lock is released.
		lock.writeLock().lock();
		try {
			container = map.remove(truncated);
			if (container == null) {
				return Collections.emptyList();
			}
		} finally {
			lock.writeLock().unlock();
		}
		return container.drain();
	}

	/**
	 * One bucket, keyed by job id, so a second starter with the same id replaces the first. After
	 * drain it stays closed: add and addAll throw IllegalStateException, and removal or listing
	 * gives empty results.
	 */
	private static final class StartersContainer {
		// Guarded by this
		private final Map<BackgroundJobId, BackgroundJobStarter> container;
		private final AtomicBoolean isClosed;

		StartersContainer() {
			container = new HashMap<>(20);
			isClosed = new AtomicBoolean(false);
		}

		synchronized void add(BackgroundJobStarter starter) {
			if (isClosed.get()) {
				throw new IllegalStateException();
			}
			container.put(starter.getId(), starter);
		}

		synchronized void addAll(Collection<BackgroundJobStarter> starters) {
			if (isClosed.get()) {
				throw new IllegalStateException();
			}
			for (BackgroundJobStarter st : starters) {
				container.put(st.getId(), st);
			}
		}

		synchronized List<BackgroundJobId> removeAllForApp(G5ApplicationId appId) {
			if (isClosed.get()) {
				return Collections.emptyList();
			}

			List<BackgroundJobId> jobIds = StreamSupport.stream(container.keySet())
				.filter(j -> j.getApplicationId().equals(appId))
				.toList();
			jobIds.forEach(container::remove);
			return jobIds;
		}

		@Nullable
		synchronized BackgroundJobStarter removeWithId(BackgroundJobId id) {
			if (isClosed.get()) {
				return null;
			}
			return container.remove(id);
		}

		synchronized Set<BackgroundJobId> getJobsIds() {
			if (isClosed.get()) {
				return new HashSet<>();
			}
			HashSet<BackgroundJobId> jobIds = new HashSet<>(container.size());
			jobIds.addAll(container.keySet());
			return jobIds;
		}


		synchronized List<BackgroundJobStarter> drain() {
			if (isClosed.get()) {
				return Collections.emptyList();
			}
			// A second drain of the same bucket returns an empty list.
			isClosed.set(true);
			ArrayList<BackgroundJobStarter> starters = new ArrayList<>(container.values());
			container.clear();
			return starters;
		}
	}

}
