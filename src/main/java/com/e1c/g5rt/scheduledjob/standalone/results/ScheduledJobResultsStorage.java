/*
 * Reads and writes the results table through StorageOperations.execute, which opens a connection
 * for each call and closes it when the statement is done. Rows become k values through
 * DataMapper.resultFromRow, and addResult writes the columns from the getters of k. Rows are
 * deleted by jobKey, across the whole table, or by comparing keepTill with the time service's now.
 * Exporters and importers are picked by the storage version the database holds when they are asked
 * for, not by the V2 schema the other methods use.
 */
package com.e1c.g5rt.scheduledjob.standalone.results;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.delete;
import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.QueryConstruct.values;
import static com.e1c.g5.treesql.dsl.QueryConstruct.where;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.WhereClause;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStoragesCreator;
import com.e1c.g5rt.scheduledjob.standalone.internal.DataMapper;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsExporterV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsExporterV1;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsExporterV2;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsImporterV0;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsImporterV1;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsImporterV2;
import com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobResultsStorageSchemaV2;
import com.e1c.g5rt.scheduledjob.standalone.internal.StorageOperations;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.util.ArrayList;
import java.util.List;

import java8.util.function.Function;

import org.threeten.bp.Instant;

/**
 * Results of scheduled jobs in the results table of the actual storage version. Each result gets
 * an id one above the highest id stored for its job.
 */
public final class ScheduledJobResultsStorage implements IScheduledJobResultsStorage {

    /**
     * Built once from the V2 view and shared by every connection the class opens.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                    ScheduledJobResultsStorageSchemaV2.VIEW);

    private static final String TABLE = ScheduledJobResultsStorageSchemaV2.SCHEDULED_JOB_RESULTS_TABLE_NAME;

    private final IG5DataLayer dataLayer;
    private final IDatabaseConnectionInfo connectionInfo;
    private final IDatabaseConnectionsManager connectionsManager;
    private final ITimeService timeService;

    public ScheduledJobResultsStorage(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo,
            IDatabaseConnectionsManager connectionsManager, ITimeService timeService) {
        this.dataLayer = dataLayer;
        this.connectionInfo = connectionInfo;
        this.connectionsManager = connectionsManager;
        this.timeService = timeService;
    }

    @Override
    public synchronized void addResult(k result, e keeping) {
        execute(connection -> {
            // Starts at 1 for a job with no rows; when the job has ids 1, 2 and 3, the first row
            // of lastFirst has id 3 and the new row gets 4.
            int id = 1;
            try (ITreeSqlRowSet rows = connection.executeQuery(lastFirst(result.L()))) {
                for (ITreeSqlRow row : rows) {
                    // intValueExact throws for a stored id that does not fit an int exactly, and
                    // StorageOperations turns that into StorageDataManipulationException.
                    id = row.getNumber("id").intValueExact() + 1;
                    // Only the first row, the highest id, is needed.
                    break;
                }
            }
            // The status is stored as the name of the M() constant, the jobKey as result.L().I(),
            // and keepTill comes from result.P().
            connection.executeDml(insert(into(TABLE),
                    columns("id", "jobKey", "startedAt", "completedAt", "retry", "status", "result", "error",
                            "keepTill"),
                    values(id, result.L().I(), result.m(), result.K(), result.l(), result.M().name(), result.N(),
                            result.O(), result.P())));
            return null;
        });
    }

    @Override
    public List<k> a(j job) {
        // Ascending id gives the job's results in the order they were added.
        return read(selectQuery(DataMapper.getResultTableSelectList(), from(TABLE), jobCondition(job))
                .orderBy(field("id").asc()));
    }

    /**
     * Results completed from fromDate to toDate, both included, in completion order.
     */
    @Override
    public List<k> a(Instant fromDate, Instant toDate) {
        // Results completed at the same instant follow each other by id.
        return read(selectQuery(DataMapper.getResultTableSelectList(), from(TABLE),
                where(field("completedAt").ge(fromDate).and(field("completedAt").le(toDate))))
                .orderBy(field("completedAt").asc(), field("id").asc()));
    }

    @Nullable
    @Override
    public k b(j job) {
        // Returns the mapped first row of lastFirst, which is the highest id, or null when the job
        // has no results.
        return execute(connection -> {
            try (ITreeSqlRowSet rows = connection.executeQuery(lastFirst(job))) {
                for (ITreeSqlRow row : rows) {
                    return DataMapper.resultFromRow(row);
                }
            }
            return null;
        });
    }

    @Override
    public void removeResults(j job) {
        execute(connection -> {
            connection.executeDml(delete(TABLE, jobCondition(job)));
            return null;
        });
    }

    /**
     * Removes the results of every job.
     */
    public void removeResults() {
        execute(connection -> {
            // A null where clause deletes every row of the table.
            connection.executeDml(delete(TABLE, null));
            return null;
        });
    }

    @Override
    public void cleanup() {
        // now is read once, before the connection is opened; a row whose keepTill equals now is
        // kept, because only strictly earlier values match lt.
        Instant now = timeService.now();
        execute(connection -> {
            connection.executeDml(delete(TABLE, where(field("keepTill").lt(now))));
            return null;
        });
    }

    /**
     * Exports the results in the storage version stored in the database.
     */
    public IStorageExporter getExporter() {
        // Version 0 gives V0, 1 gives V1, and any other value, such as 2 or 3, gives V2.
        switch (ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connectionsManager, connectionInfo)) {
            case 0:
                return new ResultsExporterV0(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            case 1:
                return new ResultsExporterV1(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            default:
                return new ResultsExporterV2(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
        }
    }

    /**
     * Imports what the exporter of the storage version stored in the database wrote.
     */
    public IStorageImporter getImporter() {
        // Chosen by the same version switch as getExporter: 0, 1, and anything else.
        switch (ScheduledJobStoragesCreator.getCurrentVersion(dataLayer, connectionsManager, connectionInfo)) {
            case 0:
                return new ResultsImporterV0(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            case 1:
                return new ResultsImporterV1(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
            default:
                return new ResultsImporterV2(dataLayer, connectionInfo, FakeTreeSqlCache.INSTANCE);
        }
    }

    private static WhereClause jobCondition(j job) {
        return where(field("jobKey").eq(job.I()));
    }

    /**
     * The job's results, the highest id first.
     */
    private static SelectStatement lastFirst(j job) {
        // Used by addResult to find the highest id and by b to return the latest result.
        return selectQuery(DataMapper.getResultTableSelectList(), from(TABLE), jobCondition(job))
                .orderBy(field("id").desc());
    }

    /**
     * Collects every row in query order; a query matching nothing gives an empty list.
     */
    private List<k> read(SelectStatement query) {
        return execute(connection -> {
            List<k> results = new ArrayList<>();
            try (ITreeSqlRowSet rows = connection.executeQuery(query)) {
                for (ITreeSqlRow row : rows) {
                    results.add(DataMapper.resultFromRow(row));
                }
            }
            return results;
        });
    }

    /**
     * Every statement of this class goes through here, so each runs on a new connection with
     * DEPENDENCIES and reports failures as storage exceptions.
     */
    private <T> T execute(Function<ITreeSqlConnection, T> action) {
        return StorageOperations.execute(dataLayer, connectionInfo, DEPENDENCIES, action);
    }
}
