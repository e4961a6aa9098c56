/*
 * Passes each read straight to the results storage it was given and runs it inside receive, so all
 * three read methods fail the same way.
 */
package com.e1c.g5rt.scheduledjob.standalone.results;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobReceiveException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.scheduledjob.standalone.IMessageList;

import java.util.List;

import java8.util.function.Supplier;

import org.threeten.bp.Instant;

/**
 * Results service of one application; a failed read becomes ScheduledJobReceiveException.
 */
public final class ScheduledJobResultsService implements c {

    private final IScheduledJobResultsStorage resultsStorage;

    public ScheduledJobResultsService(IScheduledJobResultsStorage resultsStorage) {
        this.resultsStorage = resultsStorage;
    }

    @Override
    public List<k> a(j job) {
        return receive(() -> resultsStorage.a(job));
    }

    @Override
    public List<k> a(Instant fromDate, Instant toDate) {
        return receive(() -> resultsStorage.a(fromDate, toDate));
    }

    @Nullable
    @Override
    public k b(j job) {
        return receive(() -> resultsStorage.b(job));
    }

    /**
     * Catches Exception, so any failure the storage raises, StorageException included, becomes
     * ScheduledJobReceiveException with the errorReceiveJobResults message and the original as its
     * cause; a null value from the storage is returned unchanged.
     */
    private static <T> T receive(Supplier<T> read) {
        try {
            return read.get();
        } catch (Exception e) {
            throw new ScheduledJobReceiveException(IMessageList.INSTANCE.errorReceiveJobResults(), e);
        }
    }
}
