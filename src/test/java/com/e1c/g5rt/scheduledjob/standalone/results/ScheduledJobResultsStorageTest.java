/*
 * Exercises ScheduledJobResultsStorage on an H2 file database made fresh for each test. Results go
 * in through addResult and come back through ScheduledJobResultsService, whose lookups by job, by
 * time range and for a single job are checked. Cleanup is expected to keep only results whose
 * keep-till instant is null or still ahead.
 */
package com.e1c.g5rt.scheduledjob.standalone.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e1c.g5.datalayer.G5DataLayer;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionsManager;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStoragesCreator;
import com.e1c.g5rt.utils.common.time.TimeService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;

class ScheduledJobResultsStorageTest {

    static final Instant T = Instant.parse("2026-01-02T03:04:05Z");

    ScheduledJobResultsStorage storage;
    ScheduledJobResultsService service;

    @BeforeEach
    void createStorage(@TempDir Path folder) {
        G5DataLayer dataLayer = new G5DataLayer();
        // The database file sits in the folder JUnit creates for this test, so no result carries
        // over between tests.
        DatabaseConnectionInfo database = new DatabaseConnectionInfo("jdbc:h2:file:" + folder.resolve("db"));
        // Runs before the storage and service are built, so both start on a database the creator
        // has prepared.
        ScheduledJobStoragesCreator.createStorages(dataLayer, database);
        storage = new ScheduledJobResultsStorage(dataLayer, database, new DatabaseConnectionsManager(),
                TimeService.systemDefaultTimeZone());
        service = new ScheduledJobResultsService(storage);
    }

    static k result(String job, int secondsAfterT, ScheduledJobResultStatusDto status, Instant keepTill) {
        // The payload bytes join the job and the seconds, such as "a10" for result("a", 10, ...),
        // so results of one job differ in content.
        return new k(T, T.plusSeconds(secondsAfterT), new j(job), 0, status,
                ByteString.copyFromUtf8(job + secondsAfterT), null, keepTill);
    }

    @Test
    void readsResultsOfAJobOfATimeRangeAndTheLastOne() {
        k first = result("a", 10, ScheduledJobResultStatusDto.SUCCEEDED, null);
        k other = result("b", 20, ScheduledJobResultStatusDto.CANCELLED, null);
        k last = result("a", 30, ScheduledJobResultStatusDto.APPLICATION_ERROR, null);
        for (k result : List.of(first, other, last)) {
            storage.addResult(result, a.ae);
        }

        assertEquals(List.of(first, last), service.a(new j("a")));
        // All three results share T as their first instant, so the range can only match on the
        // second one. other at T+20 and last at T+30 are expected, with both ends counted in,
        // while first at T+10 falls outside.
        assertEquals(List.of(other, last), service.a(T.plusSeconds(20), T.plusSeconds(30)));
        // Expected to give the later of job a's two results, the one at T+30, and null for a job
        // with no results.
        assertEquals(last, service.b(new j("a")));
        assertNull(service.b(new j("none")));
    }

    @Test
    void cleanupDropsOnlyExpiredResults() {
        // Keep-till instants come from the wall clock, one second past and ten minutes ahead, so
        // the expected outcome holds whenever the test runs.
        k expired = result("a", 1, ScheduledJobResultStatusDto.SUCCEEDED, Instant.now().minusSeconds(1));
        k kept = result("a", 2, ScheduledJobResultStatusDto.SUCCEEDED, Instant.now().plusSeconds(600));
        k forever = result("a", 3, ScheduledJobResultStatusDto.SUCCEEDED, null);
        for (k result : List.of(expired, kept, forever)) {
            storage.addResult(result, a.ae);
        }

        storage.cleanup();

        // A null keep-till is expected to survive cleanup, just like one still in the future.
        assertEquals(List.of(kept, forever), service.a(new j("a")));
    }
}
