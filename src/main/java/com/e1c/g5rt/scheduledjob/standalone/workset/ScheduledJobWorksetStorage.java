/*
 * Reads and writes the workset table through StorageOperations.execute, one connection per call,
 * matching rows by jobKey alone. Rows read back become ScheduledJobDescriptor values through
 * DataMapper.descriptorFromRow, each given this storage's applicationId, since the statements here
 * neither write nor filter an application column. Status updates rewrite only the columns they
 * list, add writes every column at once, and the exporter and importer are picked from the storage
 * version the database reports when they are asked for.
 */
package com.e1c.g5rt.scheduledjob.standalone.workset;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.update;
import static com.e1c.g5.treesql.dsl.QueryConstruct.values;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.ColumnList;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ValueList;
import com.e1c.g5.treesql.dsl.WhereClause;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
import com.e1c.g5rt.appengine.scheduledjob.json.keeping.e;
import com.e1c.g5rt.appengine.scheduledjob.json.repeats.d;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStoragesCreator;
import com.e1c.g5rt.scheduledjob.standalone.internal.DataMapper;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobWorksetStorageSchemaV3;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledSerializationHelper;
import com.e1c.g5rt.scheduledjob.standalone.internal.StorageOperations;
import com.e1c.g5rt.scheduledjob.standalone.internal.WorksetExporterV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.WorksetExporterV1;
import com.e1c.g5rt.scheduledjob.standalone.internal.WorksetExporterV2;
import com.e1c.g5rt.scheduledjob.standalone.internal.WorksetExporterV3;
import com.e1c.g5rt.scheduledjob.standalone.internal.WorksetImporterV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.WorksetImporterV1;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import java8.util.function.Function;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Scheduled jobs of one application in the workset table of the actual storage version.
 */
public final class ScheduledJobWorksetStorage implements IScheduledJobWorksetStorage {

    /**
     * Built once from the V3 view and shared by every connection the class opens.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                    ScheduledJobWorksetStorageSchemaV3.VIEW);

    private static final String TABLE = ScheduledJobWorksetStorageSchemaV3.SCHEDULED_JOB_WORKSET_TABLE_NAME;

    private final IG5DataLayer dataLayer;
    private final IDatabaseConnectionInfo connectionInfo;
    private final IDatabaseConnectionsManager connectionsManager;
    /**
     * Handed to every descriptor read here and to each exporter from version 1 on.
     */
    private final G5ApplicationId applicationId;
    /**
     * In this class only the exporter for version 4 and above uses it.
     */
    private final Path jobsStateFolder;

    public ScheduledJobWorksetStorage(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo,
            IDatabaseConnectionsManager connectionsManager, G5ApplicationId applicationId, Path jobsStateFolder) {
        this.dataLayer = dataLayer;
        this.connectionInfo = connectionInfo;
        this.connectionsManager = connectionsManager;
        this.applicationId = applicationId;
        this.jobsStateFolder = jobsStateFolder;
    }

    @Nullable
    @Override
    public ScheduledJobDescriptor get(j id) {
        // The select has no ordering, so when several rows share the jobKey the database decides
        // which comes first; no row gives null.
        List<ScheduledJobDescriptor> found = read(selectQuery(
                SelectList.select(ScheduledJobWorksetStorageSchemaV3.FIELD_LIST), from(TABLE), jobCondition(id)));
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public Collection<ScheduledJobDescriptor> getAll() {
        // Every row of the table, each with this storage's application id; an empty table gives an
        // empty list.
        return read(selectQuery(SelectList.select(ScheduledJobWorksetStorageSchemaV3.FIELD_LIST), from(TABLE)));
    }

    /**
     * Writes every column; the lists and strategies are stored in their serialized form, the last
     * execution duration in nanoseconds.
     */
    @Override
    public void add(ScheduledJobDescriptor job) {
        ScheduledSerializationHelper serializer = ScheduledSerializationHelper.INSTANCE;
        execute(connection -> {
            // Column names and getters differ: "retry" takes the fail counter, "repeat" the
            // success counter, "retryStrategy" the repeats on fail and "repeatStrategy" the
            // repeats on success, and updateStatusPending writes the counters to the same two
            // columns. publishStrategy and status are stored by constant name, and the schedules
            // set is turned into an array of b before it is serialized.
            connection.executeDml(insert(into(TABLE),
                    columns("jobKey", "createdAt", "scheduledFor", "startedAt", "publishStrategy", "status",
                            "retry", "repeat", "backgroundJobDescriptor", "retryStrategy", "repeatStrategy",
                            "description", "schedules", "resultsKeeping", "lastExecutionDuration",
                            "lastExecutionError", "onLastRepeatError", "startConditionsOnMobileDevices",
                            "isSystem"),
                    values(job.getId().I(),
                            job.getCreatedAt(),
                            job.getScheduledFor(),
                            job.getStartedAt(),
                            job.getPublicationStrategy().name(),
                            job.getStatus().name(),
                            job.getFailCounter(),
                            job.getSuccessCounter(),
                            serializer.serialize(new c(job.getBackgroundJobDescriptor())),
                            serializer.serialize(d.a(job.getRepeatsOnFail())),
                            serializer.serialize(d.a(job.getRepeatsOnSuccess())),
                            job.getDescription(),
                            serializer.serialize(job.getSchedules().toArray(new b[0])),
                            serializer.serialize(e.a(job.getResultsKeeping())),
                            nanos(job.getLastExecutionDuration()),
                            job.getLastExecutionError(),
                            job.getOnLastRepeatError(),
                            serializer.serialize(job.getStartConditionsOnMobileDevices()),
                            job.isSystem())));
            return null;
        });
    }

    @Override
    public void remove(j id) {
        execute(connection -> {
            connection.executeDml(delete(TABLE, jobCondition(id)));
            return null;
        });
    }

    @Override
    public void updateStatusCancelling(j id) {
        // Only the status column changes; counters, next start and startedAt keep their stored
        // values.
        updateColumns(id, columns("status"), values(ScheduledJobStatus.CANCELLING.name()));
    }

    @Override
    public void updateStatusSuspended(j id) {
        updateColumns(id, columns("status"), values(ScheduledJobStatus.SUSPENDED.name()));
    }

    @Override
    public void updateStatusRunning(j id, Instant startedAt) {
        // RUNNING and startedAt are written by one update statement.
        updateColumns(id, columns("status", "startedAt"), values(ScheduledJobStatus.RUNNING.name(), startedAt));
    }

    @Override
    public void updateStatusPending(j id, int failCounter, int successCounter, Instant scheduledFor,
            @Nullable Duration lastExecutionDuration, @Nullable String lastExecutionError) {
        // Leaves startedAt as it was; a null duration or error is written as null and so clears
        // the stored one.
        updateColumns(id,
                columns("status", "retry", "repeat", "scheduledFor", "lastExecutionDuration", "lastExecutionError"),
                values(ScheduledJobStatus.PENDING.name(), failCounter, successCounter, scheduledFor,
                        nanos(lastExecutionDuration), lastExecutionError));
    }

    /**
     * Removes every job.
     */
    public void removeWorkset() {
        execute(connection -> {
            // A null where clause deletes every row, whatever application wrote it.
            connection.executeDml(delete(TABLE, null));
            return null;
        });
    }

    /**
     * Exports the jobs in the storage version stored in the database.
     */
    public IStorageExporter getExporter() {
        // 0 gives V0 without the application id, 1 gives V1, 2 and 3 share V2, and 4 or more give
        // V3, the only exporter that also gets the jobs state folder.
        switch (ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connectionsManager, connectionInfo)) {
            case 0:
                return new WorksetExporterV0(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            case 1:
                return new WorksetExporterV1(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE, applicationId);
            case 2:
            case 3:
                return new WorksetExporterV2(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE, applicationId);
            default:
                return new WorksetExporterV3(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE, applicationId,
                        jobsStateFolder);
        }
    }

    /**
     * Imports what the exporter of the storage version stored in the database wrote: versions 1 to
     * 3 export the same job layout. No importer reads the layout of the later versions.
     */
    public IStorageImporter getImporter() {
        // 0 gives V0 and 1 to 3 share V1; any other version throws instead of returning.
        switch (ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connectionsManager, connectionInfo)) {
            case 0:
                return new WorksetImporterV0(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            case 1:
            case 2:
            case 3:
                return new WorksetImporterV1(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            default:
                throw new UnsupportedOperationException("No workset importer for this storage version");
        }
    }

    private static WhereClause jobCondition(j id) {
        return where(field("jobKey").eq(id.I()));
    }

    @Nullable
    private static Long nanos(@Nullable Duration duration) {
        // Stored as nanoseconds in a long, so 1.5 seconds becomes 1_500_000_000; toNanos throws
        // ArithmeticException for a duration too long to fit, roughly 292 years or more.
        return duration == null ? null : duration.toNanos();
    }

    /**
     * Issues one update matched by jobKey alone, on its own connection.
     */
    private void updateColumns(j id, ColumnList columns, ValueList values) {
        execute(connection -> {
            connection.executeDml(update(TABLE, columns, values, jobCondition(id)));
            return null;
        });
    }

    /**
     * Collects every matched row in the order the database returns it; nothing matched gives an
     * empty list.
     */
    private List<ScheduledJobDescriptor> read(SelectStatement query) {
        return execute(connection -> {
            List<ScheduledJobDescriptor> jobs = new ArrayList<>();
            try (ITreeSqlRowSet rows = connection.executeQuery(query)) {
                for (ITreeSqlRow row : rows) {
                    jobs.add(DataMapper.descriptorFromRow(row, applicationId));
                }
            }
            return jobs;
        });
    }

    /**
     * Every statement here goes through StorageOperations with the V3 dependencies, so connection
     * and statement failures surface as its storage exceptions.
     */
    private <T> T execute(Function<ITreeSqlConnection, T> action) {
        return StorageOperations.execute(dataLayer, connectionInfo, DEPENDENCIES, action);
    }
}
