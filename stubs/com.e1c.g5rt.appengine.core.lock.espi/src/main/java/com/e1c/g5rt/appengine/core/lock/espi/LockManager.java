// Stand-in for the host platform's class: an in-memory lock manager.
package com.e1c.g5rt.appengine.core.lock.espi;

import com.e1c.g5rt.exceptions.common.G5InterruptedException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Exclusive locks kept in memory. A lock is one {@link LockSpec} (a resource with given field
 * values); two specs conflict when they are equal. A group holds a lock until
 * {@link #releaseLocks} names it; acquiring a lock the group already holds succeeds at once.
 * Every lock is exclusive, whatever the mode.
 */
public final class LockManager implements ILockManager {

    /**
     * The group holding each lock. Guarded by this.
     */
    private final Map<LockSpec, UUID> holders = new HashMap<>();

    /**
     * Takes all the specs at once, when none of them is held by another group.
     *
     * @throws IllegalStateException when the locks are not free within the timeout
     * @throws G5InterruptedException when the waiting thread is interrupted; the thread's interrupt
     *     flag is set again
     */
    @Override
    public synchronized void acquireLocks(String requestId, UUID groupId, LockMode mode,
            Set<LockSpec> specs, int timeoutSeconds) {

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        while (!isFree(specs, groupId)) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new IllegalStateException("Lock request " + requestId + " of group " + groupId
                        + " timed out after " + timeoutSeconds + " s: " + specs);
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new G5InterruptedException();
            }
        }
        for (LockSpec spec : specs) {
            holders.put(spec, groupId);
        }
    }

    @Override
    public synchronized void releaseLocks(Set<UUID> groupIds) {
        if (holders.values().removeIf(groupIds::contains)) {
            notifyAll();
        }
    }

    private boolean isFree(Set<LockSpec> specs, UUID groupId) {
        for (LockSpec spec : specs) {
            UUID holder = holders.get(spec);
            if (holder != null && !holder.equals(groupId)) {
                return false;
            }
        }
        return true;
    }
}
