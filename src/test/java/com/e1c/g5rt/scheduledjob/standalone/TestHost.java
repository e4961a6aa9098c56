/*
 * Sets up a full scheduled-job environment for tests. The constructor creates separate H2 workset
 * and results databases at the actual version in the given folder, then builds a
 * ScheduledJobServicesFacade whose per-application lookups all return those databases, one lock
 * manager and one state folder. It also registers the background handlers "echo" and "fail". Tests
 * then call start() to get the services object and stop() when done. The jobs source records what
 * the facade asks of it in copy-on-write collections, which tests read while jobs run.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.g5.datalayer.G5DataLayer;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobService;
import com.e1c.g5rt.appengine.core.lock.espi.LockManager;
import com.e1c.g5rt.appengine.core.scheduledjob.cspi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.h;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.m;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.p;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionsManager;
import com.e1c.g5rt.eventlog.clientapi.EventInfo;
import com.e1c.g5rt.eventlog.clientapi.EventLog;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.e1c.g5rt.utils.common.time.TimeService;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * The host's part, as the example does it: the stand-in services over H2 databases in a folder,
 * one application and its jobs source. Workset and results get databases of their own.
 */
public final class TestHost {

    public final G5DataLayer dataLayer = new G5DataLayer();
    public final DatabaseConnectionsManager connections = new DatabaseConnectionsManager();
    public final BackgroundJobService backgroundJobs = new BackgroundJobService();
    public final EventLog eventLog = new EventLog();
    public final G5ApplicationId application = new G5ApplicationId(ByteString.copyFromUtf8("app"));
    /**
     * This is the "state" subfolder of the given folder, and the lookup passed to the facade
     * returns it for any application.
     */
    public final Path stateFolder;
    public final DatabaseConnectionInfo worksetDatabase;
    public final DatabaseConnectionInfo resultsDatabase;
    public final ScheduledJobServicesFacade facade;
    /**
     * The system jobs the jobs source registers.
     */
    public final Set<p> systemJobs = new CopyOnWriteArraySet<>();
    /**
     * Keys of the jobs whose last-repeat error handler the jobs source was asked to call.
     */
    public final List<String> lastRepeatErrors = new CopyOnWriteArrayList<>();
    /**
     * The first method hands out the live systemJobs set, so tests can add jobs to it after
     * construction. The second records each call as jobKey:handlerName: followed by
     * lastResult.M(), and it dereferences lastResult, so that argument must not be null.
     */
    public final a jobsSource = new a() {
        @Override
        public Set<p> a() {
            return systemJobs;
        }

        @Override
        public void a(G5ApplicationId applicationId, String jobKey, String handlerName, k lastResult,
                OperationContextId operation) {
            lastRepeatErrors.add(jobKey + ":" + handlerName + ":" + lastResult.M());
        }
    };

    public TestHost(Path folder) {
        stateFolder = folder.resolve("state");
        worksetDatabase = new DatabaseConnectionInfo("jdbc:h2:file:" + folder.resolve("workset"));
        resultsDatabase = new DatabaseConnectionInfo("jdbc:h2:file:" + folder.resolve("results"));
        // Both databases get their storages before the facade is built, at the actual version
        // because no version is passed.
        ScheduledJobStoragesCreator.createStorages(dataLayer, worksetDatabase);
        ScheduledJobStoragesCreator.createStorages(dataLayer, resultsDatabase);
        LockManager locks = new LockManager();
        // Every lookup ignores its application argument, so all applications share the same
        // databases, the one LockManager and the same state folder.
        facade = new ScheduledJobServicesFacade(dataLayer, app -> worksetDatabase, app -> resultsDatabase,
                connections, backgroundJobs, app -> locks, TimeService.systemDefaultTimeZone(), app -> stateFolder);
        // echo returns its first serialized argument as the job result, or null when it received
        // none.
        backgroundJobs.registerHandler("echo", params -> JobResult.fromSerializedObject(
                params.getSerializedObjects().isEmpty() ? null : params.getSerializedObjects().get(0)));
        // fail throws on every call, which gives tests a job that always ends in a handler error.
        backgroundJobs.registerHandler("fail", params -> {
            throw new IllegalStateException("handler failed");
        });
    }

    /**
     * Activates the facade, starts the application and enables it.
     */
    public m start() {
        // The facade is activated, then the application is started, then enabled, before the
        // services object is fetched.
        facade.activate();
        facade.start(application, jobsSource, eventLog);
        facade.enable(application, jobsSource);
        return facade.get(application);
    }

    public void stop() {
        // The facade is stopped with no application argument before it is deactivated.
        facade.stop();
        facade.deactivate();
    }

    /**
     * A job that runs the echo handler, which returns the given bytes.
     */
    public static h.Builder echoJob(String key, String bytes) {
        // The builder is given only the key and an "echo" descriptor with the UTF-8 bytes as its
        // single argument; callers set timing, such as a creation time and delay, before build().
        return h.builder(new j(key), new com.e1c.g5rt.appengine.core.scheduledjob.espi.a("echo",
                List.of(ByteString.copyFromUtf8(bytes))));
    }

    /**
     * Now in whole seconds, as the scheduler counts start times.
     */
    public static Instant now() {
        // The time is cut to whole seconds; for example, 10:15:30.750 becomes 10:15:30.
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    public boolean hasEvent(String name) {
        // Names are compared through toString(), so a match is by text only.
        return eventLog.getEvents().stream().map(EventInfo::getName).anyMatch(n -> n.toString().equals(name));
    }

    /**
     * Waits up to 20 seconds for the condition.
     */
    public static void await(BooleanSupplier condition) {
        // The condition is checked before each 100 ms sleep and the deadline only after a failed
        // check, so a condition that already holds returns at once. An interrupt during the sleep
        // becomes an AssertionError.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
