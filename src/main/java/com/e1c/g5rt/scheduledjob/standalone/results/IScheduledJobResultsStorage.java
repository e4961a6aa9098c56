package com.e1c.g5rt.scheduledjob.standalone.results;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;

/**
 * Stored results of the scheduled jobs of one application. Storage failures surface as
 * StorageException.
 */
public interface IScheduledJobResultsStorage extends c {

    /**
     * Stores one result; its keep-till instant is the one the result holds.
     */
    void addResult(k result, e keeping);

    void removeResults(j job);

    /**
     * Drops the results whose keep-till instant has passed.
     */
    void cleanup();
}
