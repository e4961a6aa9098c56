/*
 * Drives the facade end to end, with a fresh host over a temporary folder for each test and the
 * host stopped after it. Most tests start the host and publish or change jobs through
 * services.V(). They then wait with TestHost.await until the job or its results settle and compare
 * the job from V().f with the result statuses that statuses lists. The recovery tests first write
 * rows straight into the storages built by workset() and results(), so the host meets them at
 * start. The storage-failure test takes the results view away and brings it back while a job runs.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobPublishException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobSchedulingException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.SystemJobModificationException;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.f;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.h;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.m;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.n;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.p;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobControlService;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobResultsStorageSchemaV2;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.ScheduledJobWorksetStorage;
import com.e1c.g5rt.utils.common.time.TimeService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Every job of the facade, driven as the host drives it.
 */
class ScheduledJobControlTest {

    /**
     * JUnit creates a new folder for each test and deletes it afterwards, so databases and state
     * files never carry over between tests.
     */
    @TempDir
    Path folder;

    TestHost host;

    @BeforeEach
    void createHost() {
        host = new TestHost(folder);
    }

    @AfterEach
    void stopHost() {
        // Runs after every test, including those that fail an assertion, so the host is always
        // stopped.
        host.stop();
    }

    /**
     * One b beginning firstInSeconds after now with the given period: every(one hour, 3600) first
     * starts an hour from now.
     */
    static Set<b> every(Duration period, long firstInSeconds) {
        return Set.of(new b(TestHost.now().plusSeconds(firstInSeconds), period, null));
    }

    /**
     * Keeps the order U().a returns, and several assertions compare it with an exact list.
     */
    static List<ScheduledJobResultStatusDto> statuses(m services, String job) {
        return services.U().a(new j(job)).stream().map(k::M).collect(Collectors.toList());
    }

    /**
     * Builds a storage straight on the host's workset database, so a test can write rows the
     * facade never wrote.
     */
    ScheduledJobWorksetStorage workset() {
        return new ScheduledJobWorksetStorage(host.dataLayer, host.worksetDatabase, host.connections,
                host.application, host.stateFolder);
    }

    /**
     * Same for results, with the system time service.
     */
    ScheduledJobResultsStorage results() {
        return new ScheduledJobResultsStorage(host.dataLayer, host.resultsDatabase, host.connections,
                TimeService.systemDefaultTimeZone());
    }

    // 1. Publish

    @Test
    void periodicJobRunsAgainAtItsNextStart() {
        m services = host.start();

        services.V().a(TestHost.echoJob("periodic", "x").schedules(every(Duration.ofSeconds(1), 1)).build());
        // Two successes of a one-second period, each of which leaves a result.
        TestHost.await(() -> services.V().f(new j("periodic")).getSuccessCounter() >= 2);

        assertTrue(statuses(services, "periodic").size() >= 2);
    }

    @Test
    void successThatRepeatsAfterTheNextScheduledStartIsCounted() {
        m services = host.start();
        j job = new j("periodic");
        Set<b> schedules = every(Duration.ofHours(1), 1);

        services.V().a(TestHost.echoJob("periodic", "x").schedules(schedules)
                .repeatsOnSuccess(new d(1, Duration.ofHours(2))).build());
        // After the first run the job passes through other statuses, so the wait needs both a
        // result and the PENDING status before the job is read.
        TestHost.await(() -> !statuses(services, "periodic").isEmpty()
                && services.V().f(job).getStatus() == ScheduledJobStatusDto.PENDING);

        f rescheduled = services.V().f(job);
        assertEquals(1, rescheduled.getSuccessCounter());
        // With the schedule beginning at T, the asserted next start is T plus one hour, the next
        // scheduled start, not the two-hour delay given to d, and the success counter is 1.
        assertEquals(schedules.iterator().next().getBegin().plus(Duration.ofHours(1)), rescheduled.getScheduledFor());
    }

    @Test
    void publishingOverAPendingJobCancelsItAndSchedulesTheNewOne() {
        m services = host.start();
        j job = new j("job");
        services.V().a(TestHost.echoJob("job", "old").schedules(every(Duration.ofHours(1), 3600)).build());

        // The old job waits an hour away; republishing with RESTART and no schedule ends it with a
        // CANCELLED result, and the new one runs once and leaves the workset, hence the wait for f
        // to give null.
        services.V().a(TestHost.echoJob("job", "new").publicationStrategy(PublicationStrategyDto.RESTART).build());
        TestHost.await(() -> services.V().f(job) == null);

        assertEquals(List.of(ScheduledJobResultStatusDto.CANCELLED, ScheduledJobResultStatusDto.SUCCEEDED),
                statuses(services, "job"));
        assertEquals("new", services.U().b(job).N().toStringUtf8());
    }

    @Test
    void discardKeepsTheExistingJob() {
        m services = host.start();
        f first = services.V().a(TestHost.echoJob("job", "x").description("first")
                .schedules(every(Duration.ofHours(1), 3600)).build());

        // With no publication strategy set, the second call returns a value equal to the first and
        // the stored description stays "first".
        f second = services.V().a(TestHost.echoJob("job", "x").description("second")
                .schedules(every(Duration.ofHours(1), 7200)).build());

        assertEquals(first, second);
        assertEquals("first", services.V().f(new j("job")).getDescription());
    }

    @Test
    void systemJobCannotBeReplaced() {
        // Added before start, so the job is a system job from the moment the host starts.
        host.systemJobs.add(p.builder(new j("system")).schedules(every(Duration.ofHours(1), 3600)).build());
        m services = host.start();

        // RESTART does not get past a system job: the publish throws and the stored job is still a
        // system one.
        assertThrows(ScheduledJobPublishException.class, () -> services.V().a(
                TestHost.echoJob("system", "x").publicationStrategy(PublicationStrategyDto.RESTART).build()));
        assertTrue(services.V().f(new j("system")).isSystem());
    }

    @Test
    void jobWithoutStartTimeIsRefused() {
        m services = host.start();
        Instant past = TestHost.now().minusSeconds(3600);

        // Both instants given to b lie in the past, an hour and 59 minutes before now, so the
        // publish throws and no job is stored.
        assertThrows(ScheduledJobSchedulingException.class, () -> services.V().a(TestHost.echoJob("job", "x")
                .schedules(Set.of(new b(past, Duration.ofMinutes(1), past.plusSeconds(60)))).build()));
        assertTrue(services.V().h().isEmpty());
    }

    // 2. Failures

    @Test
    void failingJobRepeatsThenCallsItsLastRepeatErrorHandler() {
        m services = host.start();

        // With two repeats on fail the handler runs three times, each run leaving one
        // APPLICATION_ERROR; then one entry reaches lastRepeatErrors and the job leaves the
        // workset.
        services.V().a(h.builder(new j("failing"), new com.e1c.g5rt.appengine.core.scheduledjob.espi.a("fail"))
                .repeatsOnFail(new d(2, Duration.ofSeconds(1))).onLastRepeatError("onError").build());
        TestHost.await(() -> !host.lastRepeatErrors.isEmpty());

        assertEquals(List.of("failing:onError:APPLICATION_ERROR"), host.lastRepeatErrors);
        assertEquals(List.of(ScheduledJobResultStatusDto.APPLICATION_ERROR,
                ScheduledJobResultStatusDto.APPLICATION_ERROR, ScheduledJobResultStatusDto.APPLICATION_ERROR),
                statuses(services, "failing"));
        // The latest result keeps the handler's error text in O().
        assertTrue(services.U().b(new j("failing")).O().contains("handler failed"));
        assertNull(services.V().f(new j("failing")));
    }

    @Test
    void jobWithUnknownHandlerLeavesAResultAndTheWorkset() {
        m services = host.start();

        // Despite two repeats on fail and a one-second period, the unknown handler leaves exactly
        // one APPLICATION_ERROR and the job is removed.
        services.V().a(h.builder(new j("lost"), new com.e1c.g5rt.appengine.core.scheduledjob.espi.a("missing"))
                .repeatsOnFail(new d(2, Duration.ofSeconds(1))).schedules(every(Duration.ofSeconds(1), 1)).build());
        TestHost.await(() -> services.V().f(new j("lost")) == null);

        assertEquals(List.of(ScheduledJobResultStatusDto.APPLICATION_ERROR), statuses(services, "lost"));
    }

    // 3. Update, cancel, suspend, resume

    @Test
    void updateChangesSchedulesAndRepeats() {
        m services = host.start();
        j job = new j("job");
        services.V().a(TestHost.echoJob("job", "x").schedules(every(Duration.ofHours(1), 3600)).build());
        Set<b> schedules = every(Duration.ofMinutes(30), 7200);

        // The update keeps the job PENDING and moves its next start to the begin of the new
        // schedules, two hours from now.
        services.V().a(n.builder(job).schedules(schedules).repeatsOnFail(new d(1, Duration.ofSeconds(5))).build());

        f updated = services.V().f(job);
        assertEquals(schedules, updated.getSchedules());
        assertEquals(new d(1, Duration.ofSeconds(5)), updated.getRepeatsOnFail());
        assertEquals(ScheduledJobStatusDto.PENDING, updated.getStatus());
        assertEquals(schedules.iterator().next().getBegin(), updated.getScheduledFor());
    }

    @Test
    void cancelStopsARunningJob() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        // The latch is counted down before the sleep, so cancel below is only called once the
        // handler is running; the interrupt flag is restored if the sleep is interrupted.
        host.backgroundJobs.registerHandler("block", params -> {
            started.countDown();
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return JobResult.fromSerializedObject(null);
        });
        m services = host.start();
        j job = new j("blocking");
        services.V().a(h.builder(job, new com.e1c.g5rt.appengine.core.scheduledjob.espi.a("block")).build());
        started.await();

        // The assertions follow c at once with no await, so by the time it returns the job is gone
        // and its CANCELLED result is stored.
        services.V().c(job);

        assertNull(services.V().f(job));
        assertEquals(List.of(ScheduledJobResultStatusDto.CANCELLED), statuses(services, "blocking"));
    }

    @Test
    void suspendAndResume() {
        m services = host.start();
        j job = new j("job");
        services.V().a(TestHost.echoJob("job", "x").schedules(every(Duration.ofHours(1), 3600)).build());

        // d and e return the job in its new status, and the stored job matches what d returned.
        assertEquals(ScheduledJobStatusDto.SUSPENDED, services.V().d(job).getStatus());
        assertEquals(ScheduledJobStatusDto.SUSPENDED, services.V().f(job).getStatus());
        assertEquals(ScheduledJobStatusDto.PENDING, services.V().e(job).getStatus());
    }

    @Test
    void systemJobThatForbidsItIsNeitherSuspendedNorModified() {
        j job = new j("system");
        // suspendable(false) makes d throw ScheduledJobPublishException and modifiable(false)
        // makes an update throw SystemJobModificationException; either way the job stays PENDING.
        host.systemJobs.add(p.builder(job).schedules(every(Duration.ofHours(1), 3600))
                .suspendable(false).modifiable(false).build());
        m services = host.start();

        assertThrows(ScheduledJobPublishException.class, () -> services.V().d(job));
        assertThrows(SystemJobModificationException.class, () -> services.V().a(n.builder(job).build()));
        assertEquals(ScheduledJobStatusDto.PENDING, services.V().f(job).getStatus());
    }

    // 4. Read

    @Test
    void readsJobsAndResults() {
        m services = host.start();
        Instant before = Instant.now();
        services.V().a(TestHost.echoJob("later", "x").schedules(every(Duration.ofHours(1), 3600)).build());
        services.V().a(TestHost.echoJob("now", "done").build());
        // Waits for both the result and the job's removal, so h() then lists only "later".
        TestHost.await(() -> services.U().b(new j("now")) != null && services.V().f(new j("now")) == null);

        assertEquals(Set.of("later"), services.V().h().keySet());
        assertEquals(ScheduledJobStatusDto.PENDING, services.V().f(new j("later")).getStatus());
        k result = services.U().b(new j("now"));
        assertEquals("done", result.N().toStringUtf8());
        assertEquals(List.of(result), services.U().a(new j("now")));
        // The window from before to now holds the one result; the minute ending at before holds
        // none.
        assertEquals(List.of(result), services.U().a(before, Instant.now()));
        assertTrue(services.U().a(before.minusSeconds(60), before).isEmpty());
    }

    // 5. Enable, disable, schedule, cleanup

    @Test
    void disabledApplicationRunsNoJobsUntilEnabled() throws InterruptedException {
        m services = host.start();
        j job = new j("job");
        // Disabled before publishing: after two seconds the job is still PENDING and the disabled
        // event is logged; enabling with the same jobs source then lets it run.
        host.facade.disable(host.application);
        services.V().a(TestHost.echoJob("job", "x").build());
        Thread.sleep(2000);

        assertEquals(ScheduledJobStatusDto.PENDING, services.V().f(job).getStatus());
        assertTrue(host.hasEvent(ScheduledJobControlService.SCHEDULED_JOBS_DISABLED_NAME));

        host.facade.enable(host.application, host.jobsSource);
        TestHost.await(() -> services.U().b(job) != null);
        assertTrue(host.hasEvent(ScheduledJobControlService.SCHEDULED_JOBS_ENABLED_NAME));
    }

    @Test
    void scheduleHandsAPendingJobOver() {
        // Only activate and start are called, never enable; the job still runs once schedule is
        // called for it.
        host.facade.activate();
        host.facade.start(host.application, host.jobsSource, host.eventLog);
        m services = host.facade.get(host.application);
        j job = new j("job");
        services.V().a(TestHost.echoJob("job", "x").build());

        host.facade.schedule(host.application, job);

        TestHost.await(() -> services.U().b(job) != null);
    }

    @Test
    void cleanupDropsExpiredResults() {
        m services = host.start();
        // Zero keeping leaves this result expired by the time cleanupResults runs, while the job
        // published without a keeping keeps its result.
        services.V().a(TestHost.echoJob("expiring", "x").resultsKeeping(new e(Duration.ZERO)).build());
        services.V().a(TestHost.echoJob("kept", "x").build());
        TestHost.await(() -> services.U().b(new j("expiring")) != null && services.U().b(new j("kept")) != null);

        host.facade.cleanupResults(host.application);

        assertTrue(services.U().a(new j("expiring")).isEmpty());
        assertEquals(1, services.U().a(new j("kept")).size());
    }

    // 6. Recovery on start

    @Test
    void jobLeftRunningFailsWithSystemErrorAndRepeats() {
        // Written as RUNNING before start, the job fails with SYSTEM_ERROR, then its single repeat
        // on fail succeeds and the job leaves the workset.
        workset().add(ScheduledJobDescriptor.create(host.application, TestHost.echoJob("running", "x")
                        .repeatsOnFail(new d(1, Duration.ofSeconds(1))).build(), Instant.now())
                .withStatus(ScheduledJobStatus.RUNNING).withStartedAt(Instant.now()).build());

        m services = host.start();
        TestHost.await(() -> services.V().f(new j("running")) == null);

        assertEquals(List.of(ScheduledJobResultStatusDto.SYSTEM_ERROR, ScheduledJobResultStatusDto.SUCCEEDED),
                statuses(services, "running"));
    }

    @Test
    void jobLeftCancellingIsCancelledAndReturnsToItsSchedule() {
        Set<b> schedules = every(Duration.ofHours(1), 3600);
        // Both rows are CANCELLING before start, and each gets one CANCELLED result; the periodic
        // one is PENDING at its schedule begin and the delayed one-off is removed. The assertions
        // use no wait, so this is done by the time host.start() returns.
        workset().add(ScheduledJobDescriptor.create(host.application,
                TestHost.echoJob("periodic", "x").schedules(schedules).build(), Instant.now())
                .withStatus(ScheduledJobStatus.CANCELLING).build());
        workset().add(ScheduledJobDescriptor.create(host.application,
                TestHost.echoJob("once", "x").delay(Duration.ofHours(1)).build(), Instant.now())
                .withStatus(ScheduledJobStatus.CANCELLING).build());

        m services = host.start();

        f periodic = services.V().f(new j("periodic"));
        assertEquals(ScheduledJobStatusDto.PENDING, periodic.getStatus());
        assertEquals(schedules.iterator().next().getBegin(), periodic.getScheduledFor());
        assertNull(services.V().f(new j("once")));
        assertEquals(List.of(ScheduledJobResultStatusDto.CANCELLED), statuses(services, "periodic"));
        assertEquals(List.of(ScheduledJobResultStatusDto.CANCELLED), statuses(services, "once"));
    }

    @Test
    void jobLeftCancellingWhenSchedulingIsEnabledRunsAtItsNextStart() {
        m services = host.start();
        host.facade.disable(host.application);
        // The row is written while the application is disabled; enabling cancels it and then runs
        // it at its schedule one second on, giving CANCELLED then SUCCEEDED.
        workset().add(ScheduledJobDescriptor.create(host.application,
                TestHost.echoJob("periodic", "x").schedules(every(Duration.ofHours(1), 1)).build(), Instant.now())
                .withStatus(ScheduledJobStatus.CANCELLING).build());

        host.facade.enable(host.application, host.jobsSource);

        TestHost.await(() -> statuses(services, "periodic").size() == 2);
        assertEquals(List.of(ScheduledJobResultStatusDto.CANCELLED, ScheduledJobResultStatusDto.SUCCEEDED),
                statuses(services, "periodic"));
    }

    @Test
    void systemJobsFollowTheJobsSource() {
        // "gone" is in the workset and has a result but is not in systemJobs, while "fresh" is
        // only in systemJobs and asks to start suspended. After start the first is removed
        // together with its results, and the second is a suspended system job.
        p gone = p.builder(new j("gone")).schedules(every(Duration.ofHours(1), 3600)).build();
        workset().add(ScheduledJobDescriptor.create(host.application, gone, Instant.now()).build());
        results().addResult(new k(null, Instant.now(), new j("gone"), 0, ScheduledJobResultStatusDto.SUCCEEDED,
                null, null, null), new e(null));
        host.systemJobs.add(p.builder(new j("fresh")).startsSuspended(true).build());

        m services = host.start();

        assertNull(services.V().f(new j("gone")));
        assertTrue(services.U().a(new j("gone")).isEmpty());
        f fresh = services.V().f(new j("fresh"));
        assertTrue(fresh.isSystem());
        assertEquals(ScheduledJobStatusDto.SUSPENDED, fresh.getStatus());
    }

    // 7. Storage failure

    @Test
    void resultThatCannotBeStoredIsSavedToAFileAndReplayed() throws Exception {
        m services = host.start();
        j job = new j("periodic");
        // The results view goes into the first set here and into the last set further down; in
        // between, the job's result cannot be stored and a file with SAVED_JOB_EXT appears in the
        // state folder.
        host.dataLayer.simpleMigrate(host.resultsDatabase, Set.of(ScheduledJobResultsStorageSchemaV2.VIEW), Set.of());

        services.V().a(TestHost.echoJob("periodic", "x").schedules(every(Duration.ofHours(1), 1)).build());
        TestHost.await(() -> savedJobs().size() == 1);
        // Longer than the first retry, so the replay waits for a later one.
        Thread.sleep(2500);
        host.dataLayer.simpleMigrate(host.resultsDatabase, List.of(), Set.of(ScheduledJobResultsStorageSchemaV2.VIEW));

        // Once the view is back the file is replayed and removed, leaving exactly one SUCCEEDED
        // result and the job PENDING again with a success counter of 1.
        TestHost.await(() -> savedJobs().isEmpty());
        assertEquals(List.of(ScheduledJobResultStatusDto.SUCCEEDED), statuses(services, "periodic"));
        f rescheduled = services.V().f(job);
        assertEquals(ScheduledJobStatusDto.PENDING, rescheduled.getStatus());
        assertEquals(1, rescheduled.getSuccessCounter());
    }

    List<Path> savedJobs() {
        try (var files = Files.list(host.stateFolder)) {
            // Only files ending with SAVED_JOB_EXT count; an IOException, such as a state folder
            // not yet created, gives an empty list, so the first wait keeps polling.
            return files.filter(file -> file.toString().endsWith(ScheduledJobControlService.SAVED_JOB_EXT))
                    .collect(Collectors.toList());
        } catch (java.io.IOException e) {
            return List.of();
        }
    }
}
