/*
 * Tests ScheduledJobServicesFacade through a TestHost that runs over temporary H2 databases. One
 * test checks that the per-application services object refuses calls before start and after stop,
 * and answers between them. The other schedules a one-shot echo job, polls until its result
 * appears, then checks the result and the finish event. The services object is fetched once and
 * reused across start and stop, so the same instance must follow the facade's started state.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobServiceNotStartedException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.m;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobControlService;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Duration;

class ScheduledJobServicesFacadeTest {

    @Test
    void servicesWorkOnlyWhileStarted(@TempDir Path folder) {
        TestHost host = new TestHost(folder);
        host.facade.activate();
        // Fetched before start and kept for the whole test, so each later assertion runs against
        // this same instance.
        m services = host.facade.get(host.application);

        // Before start, a call on the services object must throw
        // ScheduledJobServiceNotStartedException, not return an empty answer.
        assertThrows(ScheduledJobServiceNotStartedException.class, () -> services.V().h());
        assertFalse(host.facade.isStarted(host.application));

        host.facade.start(host.application, host.jobsSource, host.eventLog);
        // After start the same call succeeds, and it is empty because no job has been added yet.
        assertTrue(services.V().h().isEmpty());
        assertTrue(host.facade.isStarted(host.application));

        host.facade.stop(host.application);
        // After stop, a call through the other accessor throws as well, so stopping blocks more
        // than the one path checked before start.
        assertThrows(ScheduledJobServiceNotStartedException.class, () -> services.U().a(new j("job")));
        assertFalse(host.facade.isStarted(host.application));
        host.facade.deactivate();
    }

    @Test
    void oneShotJobRunsAndLeavesItsResult(@TempDir Path folder) {
        TestHost host = new TestHost(folder);
        m services = host.start();
        j job = new j("once");

        // The start time is the current second plus one second, so the job becomes due about a
        // second after it is added.
        services.V().a(TestHost.echoJob("once", "hello").createdAt(TestHost.now())
                .delay(Duration.ofSeconds(1)).build());
        // Polls every 100 ms for up to 20 seconds until the key has a result and the second lookup
        // returns null, which ends the wait only once the run is over.
        TestHost.await(() -> services.U().b(job) != null && services.V().f(job) == null);

        k result = services.U().b(job);
        assertEquals(ScheduledJobResultStatusDto.SUCCEEDED, result.M());
        // The echo handler returns its first serialized argument, so the bytes of "hello" come
        // back unchanged as the result.
        assertEquals("hello", result.N().toStringUtf8());
        assertTrue(host.hasEvent(ScheduledJobControlService.JOB_FINISH_EVENT_NAME));
        host.stop();
    }
}
