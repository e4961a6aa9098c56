/*
 * Tests ScheduledJobStoragesCreator: creating storages at the actual version, reading the stored
 * version, reporting data, and converting older storages either in place or into another database.
 * Each test works on H2 file databases in a JUnit temporary folder. A version-0 fixture is written
 * straight into the tables with tree-SQL DML and then read back through the current storage
 * classes, which proves that conversion kept both the job and its result. When data is converted
 * into another database, the tests also check that the source no longer reports data.
 */
package com.e1c.g5rt.scheduledjob.standalone;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.datalayer.G5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
import com.e1c.g5rt.appengine.scheduledjob.json.keeping.e;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionsManager;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobResultsStorageSchemaV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV1;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledSerializationHelper;
import com.e1c.g5rt.scheduledjob.standalone.internal.VersionView;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.ScheduledJobWorksetStorage;
import com.e1c.g5rt.utils.common.time.TimeService;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

class ScheduledJobStoragesCreatorTest {

    /**
     * A fixed instant lets derived times compare exactly: the job is due at CREATED plus 60 s and
     * its result is stamped at CREATED plus 61 s.
     */
    static final Instant CREATED = Instant.parse("2026-01-02T03:04:05Z");
    /**
     * Built from the same UTF-8 bytes "app" as the application in TestHost.
     */
    static final G5ApplicationId APPLICATION = new G5ApplicationId(ByteString.copyFromUtf8("app"));

    final G5DataLayer dataLayer = new G5DataLayer();
    final DatabaseConnectionsManager connections = new DatabaseConnectionsManager();

    @TempDir
    Path folder;

    /**
     * Each name becomes its own H2 file inside the per-test temporary folder, so "source" and
     * "target" are separate databases that are discarded after the test.
     */
    DatabaseConnectionInfo database(String name) {
        return new DatabaseConnectionInfo("jdbc:h2:file:" + folder.resolve(name));
    }

    /**
     * A storage of the first version holding job "old" and one result of it, as that version
     * wrote them.
     */
    static void createVersion0Storage(G5DataLayer dataLayer, DatabaseConnectionInfo database) {
        // Passing version 0 explicitly builds the first-version schema, which the raw inserts
        // below must match column by column.
        ScheduledJobStoragesCreator.createStorages(dataLayer, database, 0);
        // The connection is opened over the version-0 views of both tables so that the DML can
        // name their columns, and try-with-resources closes it once the two rows are in.
        try (ITreeSqlConnection connection = dataLayer.createConnection(database,
                StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                        ScheduledJobWorksetStorageSchemaV0.VIEW, ScheduledJobResultsStorageSchemaV0.VIEW),
                FakeTreeSqlCache.INSTANCE)) {
            // The job "old" is written with dataAreaId -1, status PENDING and retry 0, due 60 s
            // after CREATED. Its descriptor and retry strategy go in as objects serialized with
            // ScheduledSerializationHelper, with handler "echo", argument "v0", and the values 2
            // and 5 seconds.
            connection.executeDml(insert(into("scheduled_job_workset"),
                    columns("dataAreaId", "jobKey", "createdAt", "scheduledFor", "status", "publishStrategy",
                            "retry", "backgroundJobDescriptor", "retryStrategy"),
                    values(-1, "old", CREATED, CREATED.plusSeconds(60), "PENDING", "DISCARD", 0,
                            ScheduledSerializationHelper.INSTANCE.serialize(
                                    new b("echo", List.of(ByteString.copyFromUtf8("v0")))),
                            ScheduledSerializationHelper.INSTANCE.serialize(new d(2, Duration.ofSeconds(5))))));
            // A single SUCCEEDED result with id 1 and result bytes "done" is stamped one second
            // after the job was due, and its error is null.
            connection.executeDml(insert(into("scheduled_job_results"),
                    columns("id", "dataAreaId", "jobKey", "timestamp", "retry", "status", "result", "error"),
                    values(1, -1, "old", CREATED.plusSeconds(61), 0, "SUCCEEDED", ByteString.copyFromUtf8("done"),
                            null)));
        }
    }

    /**
     * Checks that job "old" and its result read back through the storages of the actual version.
     */
    void assertVersion0DataIn(DatabaseConnectionInfo database) {
        // The actual-version workset storage reads the converted row, with the test folder passed
        // as the state folder.
        ScheduledJobDescriptor job = new ScheduledJobWorksetStorage(dataLayer, database, connections, APPLICATION,
                folder).get(new j("old"));
        assertEquals(CREATED.plusSeconds(60), job.getScheduledFor());
        assertEquals(ScheduledJobStatus.PENDING, job.getStatus());
        // The handler name and argument must survive the conversion exactly as the fixture wrote
        // them.
        assertEquals("echo", job.getBackgroundJobDescriptor().a());
        assertEquals(List.of(ByteString.copyFromUtf8("v0")), job.getBackgroundJobDescriptor().b());
        // The 2 and 5 seconds written into the version-0 retry column must come back through
        // getRepeatsOnFail as an equal object of the newer type.
        assertEquals(new com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d(2, Duration.ofSeconds(5)),
                job.getRepeatsOnFail());
        // The comparison is with a one-element list, so any missing, extra or altered result for
        // "old" fails the test.
        assertEquals(List.of(new k(null, CREATED.plusSeconds(61), new j("old"), 0,
                        ScheduledJobResultStatusDto.SUCCEEDED, ByteString.copyFromUtf8("done"), null, null)),
                new ScheduledJobResultsStorage(dataLayer, database, connections, TimeService.systemDefaultTimeZone())
                        .a(new j("old")));
    }

    @Test
    void createdStoragesHaveTheActualVersionAndData() {
        DatabaseConnectionInfo database = database("db");

        // With no version argument, createStorages builds the actual version, which the next
        // assertion confirms through the stored version.
        ScheduledJobStoragesCreator.createStorages(dataLayer, database);

        assertEquals(ScheduledJobStoragesCreator.getActualVersion(),
                ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connections, database));
        // hasData already holds for freshly created storages, even though no job or result has
        // been added.
        assertTrue(ScheduledJobStoragesCreator.hasData(dataLayer, connections, database));
    }

    @Test
    void convertInPlaceKeepsJobsAndResults() {
        DatabaseConnectionInfo database = database("db");
        createVersion0Storage(dataLayer, database);

        // Passing the same database as source and target converts in place, here from version 0
        // straight to the actual version.
        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, database, database, 0,
                ScheduledJobStoragesCreator.getActualVersion(), TimeService.systemDefaultTimeZone());

        assertEquals(ScheduledJobStoragesCreator.getActualVersion(),
                ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connections, database));
        assertVersion0DataIn(database);
    }

    @Test
    void convertToAnotherDatabaseMovesJobsAndResults() {
        DatabaseConnectionInfo source = database("source");
        DatabaseConnectionInfo target = database("target");
        createVersion0Storage(dataLayer, source);

        // With a different target the data moves: the target must read back the fixture, and the
        // source must then report no data.
        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, source, target, 0,
                ScheduledJobStoragesCreator.getActualVersion(), TimeService.systemDefaultTimeZone());

        assertVersion0DataIn(target);
        assertTrue(ScheduledJobStoragesCreator.hasData(dataLayer, connections, target));
        assertFalse(ScheduledJobStoragesCreator.hasData(dataLayer, connections, source));
    }

    @Test
    void version1StorageConvertedFromVersion0MovesToAnotherDatabase() {
        DatabaseConnectionInfo source = database("source");
        DatabaseConnectionInfo target = database("target");
        createVersion0Storage(dataLayer, source);
        // The first step converts 0 to 1 in place, so the second call tests a move that starts
        // from version 1 rather than 0.
        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, source, source, 0, 1,
                TimeService.systemDefaultTimeZone());

        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, source, target, 1,
                ScheduledJobStoragesCreator.getActualVersion(), TimeService.systemDefaultTimeZone());

        assertVersion0DataIn(target);
        assertFalse(ScheduledJobStoragesCreator.hasData(dataLayer, connections, source));
    }

    @Test
    void version1RowWithoutIsSystemMovesToAnotherDatabase() {
        DatabaseConnectionInfo source = database("source");
        DatabaseConnectionInfo target = database("target");
        createVersion0Storage(dataLayer, source);
        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, source, source, 0, 1,
                TimeService.systemDefaultTimeZone());
        ScheduledSerializationHelper json = ScheduledSerializationHelper.INSTANCE;
        // After the in-place step to version 1, the row is rewritten through the version-1 view so
        // that every JSON column holds the newer serialized forms and isSystem is null.
        try (ITreeSqlConnection connection = dataLayer.createConnection(source,
                StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                        ScheduledJobWorksetStorageSchemaV1.VIEW), FakeTreeSqlCache.INSTANCE)) {
            // The row in the version-1 layout, with no value in isSystem.
            connection.executeDml(QueryConstruct.update("scheduled_job_workset",
                    columns("backgroundJobDescriptor", "retryStrategy", "repeatStrategy", "schedules",
                            "resultsKeeping", "isSystem"),
                    values(json.serialize(new c(new a("echo", List.of(ByteString.copyFromUtf8("v0"))))),
                            json.serialize(com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.a(
                                    new com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d(2,
                                            Duration.ofSeconds(5)))),
                            json.serialize(com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.a(
                                    com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c.aq)),
                            json.serialize(new com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[0]),
                            json.serialize(e.a(com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a.ae)),
                            null),
                    null));
        }

        // Conversion from version 1 must accept a row whose isSystem is null and still produce the
        // same readable job and result.
        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, source, target, 1,
                ScheduledJobStoragesCreator.getActualVersion(), TimeService.systemDefaultTimeZone());

        assertVersion0DataIn(target);
    }

    @Test
    void exportedStoragesImportIntoAFreshDatabaseOfTheSameVersion() throws Exception {
        DatabaseConnectionInfo source = database("source");
        DatabaseConnectionInfo target = database("target");
        createVersion0Storage(dataLayer, source);
        // The source is brought to version 2 in place, and the target is created empty at version
        // 2, so export and import happen between matching layouts.
        ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, source, source, 0, 2,
                TimeService.systemDefaultTimeZone());
        ScheduledJobStoragesCreator.createStorages(dataLayer, target, 2);
        // A single folder receives the exported files of both storages, and the importer reads
        // from it.
        Path files = folder.resolve("files");

        // List.of keeps this order, so the source exports before the target imports; the reverse
        // order would import from an empty folder.
        for (DatabaseConnectionInfo database : List.of(source, target)) {
            ScheduledJobResultsStorage results = new ScheduledJobResultsStorage(dataLayer, database, connections,
                    TimeService.systemDefaultTimeZone());
            ScheduledJobWorksetStorage workset = new ScheduledJobWorksetStorage(dataLayer, database, connections,
                    APPLICATION, folder);
            // A reference comparison is enough here because both values come from the same two
            // objects.
            if (database == source) {
                try (IStorageExporter exporter = results.getExporter()) {
                    exporter.doExport(() -> files, ScheduledJobStoragesCreator::out);
                }
                try (IStorageExporter exporter = workset.getExporter()) {
                    exporter.doExport(() -> files, ScheduledJobStoragesCreator::out);
                }
            } else {
                try (IStorageImporter importer = results.getImporter()) {
                    importer.doImport(files);
                }
                try (IStorageImporter importer = workset.getImporter()) {
                    importer.doImport(files);
                }
            }
            // Each database is converted from 2 to actual only after its export or import, so the
            // files are always written and read in the version-2 layout.
            ScheduledJobStoragesCreator.convert(APPLICATION, dataLayer, connections, database, database, 2,
                    ScheduledJobStoragesCreator.getActualVersion(), TimeService.systemDefaultTimeZone());
        }

        assertVersion0DataIn(target);
        // Comparing getAll from both databases shows that the import reproduced the whole workset,
        // not just the job checked above.
        assertEquals(new ScheduledJobWorksetStorage(dataLayer, source, connections, APPLICATION, folder).getAll(),
                new ScheduledJobWorksetStorage(dataLayer, target, connections, APPLICATION, folder).getAll());
    }

    @Test
    void versionTableWithoutRowIsRefused() {
        DatabaseConnectionInfo database = database("db");
        ScheduledJobStoragesCreator.createStorages(dataLayer, database);
        try (ITreeSqlConnection connection = dataLayer.createConnection(database,
                StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(VersionView.VERSION_VIEW),
                FakeTreeSqlCache.INSTANCE)) {
            // A delete with no condition removes the version row but leaves the table in place.
            connection.executeDml(QueryConstruct.delete("version_table", null));
        }

        // A version table with no row must fail with ScheduledJobServiceException rather than
        // yield some default version.
        assertThrows(ScheduledJobServiceException.class,
                () -> ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connections, database));
    }
}
