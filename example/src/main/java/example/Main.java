/*
 * Sets up the scheduled-job services for one application over an H2 database in a folder,
 * publishes one periodic job and prints what it produced. Storages are created only when the
 * database reports version 0. The facade is built from lookups that give the same database, lock
 * manager and state folder for every application. It is activated, the application is started and
 * enabled, and the job is published through services.V(). The job is then polled for up to about
 * 30 seconds, its results are printed, and the facade is stopped.
 */
package example;

import com.e1c.g5.datalayer.G5DataLayer;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobService;
import com.e1c.g5rt.appengine.core.lock.espi.LockManager;
import com.e1c.g5rt.appengine.core.scheduledjob.cspi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.h;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.m;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.p;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionsManager;
import com.e1c.g5rt.eventlog.clientapi.EventLog;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobServicesFacade;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStoragesCreator;
import com.e1c.g5rt.utils.common.time.TimeService;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * Does the host's part: the services over an H2 database in the given folder, one application
 * with one periodic job whose handler adds up its parameters, then prints the job and its
 * results.
 */
public final class Main {

    public static void main(String[] args) throws InterruptedException {
        // Made absolute so the database URL and the state folder name the same place whatever the
        // working directory is.
        Path folder = Path.of(args.length > 0 ? args[0] : "example-data").toAbsolutePath();
        // H2 keeps this database in files named after "jobs" inside the folder.
        DatabaseConnectionInfo database = new DatabaseConnectionInfo("jdbc:h2:file:" + folder.resolve("jobs"));
        G5DataLayer dataLayer = new G5DataLayer();
        DatabaseConnectionsManager connections = new DatabaseConnectionsManager();
        // A database with no version table holds no storages yet.
        if (ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connections, database) == 0) {
            ScheduledJobStoragesCreator.createStorages(dataLayer, database);
        }

        BackgroundJobService backgroundJobs = new BackgroundJobService();
        // Each serialized parameter is decoded as UTF-8 and parsed as an int, and the sum goes
        // back as UTF-8 text: "2" and "3" give "5", no parameters give "0", and a parameter that
        // is not a number makes Integer.parseInt throw inside the handler.
        backgroundJobs.registerHandler("sum", params -> JobResult.fromSerializedObject(ByteString.copyFromUtf8(
                String.valueOf(params.getSerializedObjects().stream()
                        .mapToInt(number -> Integer.parseInt(number.toStringUtf8())).sum()))));
        LockManager locks = new LockManager();
        // Both database lookups return the one database for any application, every application
        // gets the same lock manager, and the last lookup always gives folder/state.
        ScheduledJobServicesFacade facade = new ScheduledJobServicesFacade(dataLayer, app -> database,
                app -> database, connections, backgroundJobs, app -> locks, TimeService.systemDefaultTimeZone(),
                app -> folder.resolve("state"));
        a jobsSource = new a() {
            @Override
            public Set<p> a() {
                return Set.of();
            }

            @Override
            public void a(G5ApplicationId applicationId, String jobKey, String handlerName, k lastResult,
                    OperationContextId operation) {
                System.out.println("Job " + jobKey + " failed for the last time: " + lastResult.O());
            }
        };

        G5ApplicationId application = new G5ApplicationId(ByteString.copyFromUtf8("example"));
        // Start and enable follow activate, facade.get comes after start, and stop and deactivate
        // at the end come in the reverse order.
        facade.activate();
        facade.start(application, jobsSource, new EventLog());
        facade.enable(application, jobsSource);

        m services = facade.get(application);
        j job = new j("sum-of-two");
        // Schedules are kept to whole seconds, like the start times the scheduler works with.
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // The string "sum" names the handler registered above, with "2" and "3" as its parameters;
        // b is given the truncated now plus one second and one minute.
        services.V().a(h.builder(job, new com.e1c.g5rt.appengine.core.scheduledjob.espi.a("sum",
                        List.of(ByteString.copyFromUtf8("2"), ByteString.copyFromUtf8("3"))))
                .createdAt(now)
                .schedules(Set.of(new b(now.plusSeconds(1), Duration.ofMinutes(1), null)))
                .description("adds 2 and 3 every minute")
                .build());

        // The success counter grows once the result is stored and the next start is set.
        for (int second = 0; second < 30 && services.V().f(job).getSuccessCounter() == 0; second++) {
            Thread.sleep(1000);
        }
        System.out.println("Job: " + services.V().f(job));
        for (k result : services.U().a(job)) {
            // N() is checked for null before it is decoded, since a result may carry no bytes.
            System.out.println("Result: " + result.M() + " " + (result.N() == null ? null : result.N().toStringUtf8())
                    + " completed at " + result.K());
        }

        facade.stop();
        facade.deactivate();
    }
}
