// Stand-in for the host platform's class: the lock manager interface.
package com.e1c.g5rt.appengine.core.lock.espi;

import java.util.Set;
import java.util.UUID;

public interface ILockManager {

    /**
     * Blocks until every lock in {@code specs} is held by {@code groupId}, or fails with an
     * unchecked exception after {@code timeoutSeconds} or when the waiting thread is interrupted.
     */
    void acquireLocks(String requestId, UUID groupId, LockMode mode, Set<LockSpec> specs,
            int timeoutSeconds);

    /**
     * Releases every lock held by the given groups.
     */
    void releaseLocks(Set<UUID> groupIds);
}
