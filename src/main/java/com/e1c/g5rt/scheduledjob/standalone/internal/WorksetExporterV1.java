/*
 * Exports the non-system rows of the V1 scheduled job workset table. It uses the same page size,
 * page directory names and file name as the V0 exporter, and the same single query read page by
 * page. fromRow builds a ScheduledJobDescriptorV1 that carries the application id given to the
 * constructor. Rows with no repeat strategy are read with the V0 column types and get default
 * values for the newer fields. All other rows are read from the full V1 column set. Each
 * descriptor is serialized with the shared helper and written as one file per job.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledSerializationHelper.INSTANCE;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
import com.e1c.g5rt.appengine.scheduledjob.json.keeping.e;
import com.e1c.g5rt.appengine.scheduledjob.json.repeats.d;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import java8.util.J8Arrays;
import java8.util.function.Supplier;
import java8.util.stream.Collectors;

import org.threeten.bp.Duration;

/**
 * {@link IStorageExporter} over the V1 scheduled job workset storage schema.
 */
public final class WorksetExporterV1 implements IStorageExporter {

    /**
     * The version view is listed with the V1 view in the dependencies of every connection.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                    ScheduledJobWorksetStorageSchemaV1.VIEW,
                    VersionView.VERSION_VIEW
            );

    private final ITreeSqlConnection connection;

    /**
     * Goes into every exported descriptor, because fromRow reads no application column from the
     * row.
     */
    private final G5ApplicationId missingApplication;

    private @Nullable ITreeSqlRowSet rowSet;

    private @Nullable Iterator<ITreeSqlRow> rowIterator;

    public WorksetExporterV1(IG5DataLayer dataLayer, IDatabaseConnectionInfo databaseConnectionInfo,
            ITreeSqlCache treeSqlCache, G5ApplicationId missingApplicationV0) {
        // The connection is opened when the object is built, so close is needed even if no export
        // runs.
        this.connection = dataLayer.createConnection(databaseConnectionInfo, DEPENDENCIES, treeSqlCache);
        this.missingApplication = missingApplicationV0;
    }

    @Override
    public void doExport(Supplier<Path> pathProvider, IStorageExporter.IFileWriter fileWriter) {
        final Path srcPath = pathProvider.get();

        // Numbering starts at 1, and the V0 constants are reused, so the directory layout is the
        // same as the V0 export: pg1/<id>/job.bin, pg2/<id>/job.bin and so on.
        int pageNumber = 0;
        for (; ; ) {
            pageNumber++;
            // Pages hold up to 1000 rows, and the first empty page ends the export.
            final List<ScheduledJobEntity> scheduledJobDescriptors = readPage(WorksetExporterV0.SCHEDULED_JOBS_PAGE_SIZE);

            if (scheduledJobDescriptors.isEmpty()) {
                break;
            }

            Path jobPagePath = srcPath.resolve(WorksetExporterV0.SCHEDULED_JOBS_PAGE_PREFIX + pageNumber);
            for (ScheduledJobEntity scheduledJobDescriptor : scheduledJobDescriptors) {
                fileWriter.out(jobPagePath.resolve(scheduledJobDescriptor.getId()),
                        WorksetExporterV0.SCHEDULED_JOB_FILE_NAME,
                        (out) -> {
                            try {
                                scheduledJobDescriptor.getDescriptor().writeTo(out);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
            }
        }
    }

    /**
     * Public and takes its page size. The query runs on the first call only, and later calls
     * continue the same iterator whatever size they pass. A page size of 0 or less returns an
     * empty list at once, which would end doExport's loop.
     */
    public List<ScheduledJobEntity> readPage(int pageSize) {
        if (rowSet == null) {
            SelectStatement statement = QueryConstruct.selectQuery(
                    SelectList.select(ScheduledJobWorksetStorageSchemaV1.FIELD_LIST),
                    QueryConstruct.from("scheduled_job_workset"),
                    QueryConstruct.where(Expressions.isNull(QueryConstruct.field("isSystem"))
                            .or(QueryConstruct.field("isSystem").eq(false)))
            );
            rowSet = connection.executeQuery(statement);
            rowIterator = rowSet.iterator();
        }

        List<ScheduledJobEntity> result = new ArrayList<>(pageSize);
        // Exceptions from fromRow are not converted, unlike in the V0 exporter, so they reach the
        // caller as they were thrown.
        while (rowIterator.hasNext() && result.size() < pageSize) {
            result.add(fromRow(rowIterator.next()));
        }

        return result;
    }

    @Override
    public void close() {
        if (rowSet != null) {
            rowSet.close();
            // Clearing the field makes a repeated close skip the row set.
            rowSet = null;
        }

        // The state check lets close run more than once.
        if (!connection.isClosed()) {
            connection.close();
        }
    }

    private ScheduledJobEntity fromRow(ITreeSqlRow row) {
        final j key = new j(
                row.getString("jobKey")
        );

        // Rows without a repeat strategy are stored in the V0 format
        if (row.getBytesOrNull("repeatStrategy") == null) {
            // The background job and retry strategy are read with the V0 column types and then
            // converted. The repeat count is 0, the description is empty, the schedules are empty
            // and isSystem is false. The last execution error and duration are null.
            return new ScheduledJobEntity(key.I(), INSTANCE.serialize(new ScheduledJobDescriptorV1(
                    key,
                    missingApplication,
                    row.getInstant("createdAt"),
                    row.getInstant("scheduledFor"),
                    row.getInstantOrNull("startedAt"),
                    new a(INSTANCE.deserialize(
                            row.getBytes("backgroundJobDescriptor"),
                            com.e1c.g5rt.appengine.core.scheduledjob.espi.b.class
                    )),
                    com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.e.a(INSTANCE.deserialize(
                            row.getBytes("retryStrategy"),
                            com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d.class
                    )),
                    com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c.aq,
                    PublicationStrategyDto.valueOf(row.getString("publishStrategy")),
                    ScheduledJobStatus.valueOf(row.getString("status")),
                    row.getNumber("retry").intValueExact(),
                    0,
                    "",
                    Collections.emptySet(),
                    com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a.ae,
                    false,
                    null,
                    null
            )));
        }

        // A null schedules column gives a null array and so an empty set. Duplicate schedules fold
        // into one element of the set.
        Set<com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b> schedules;
        {
            final com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[] schedulesArray =
                    INSTANCE.deserialize(
                            row.getBytes("schedules"),
                            com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[].class
                    );

            schedules = (schedulesArray == null)
                    ? Collections.emptySet()
                    : J8Arrays.stream(schedulesArray).collect(Collectors.toSet());
        }

        // This path reads the background job and both strategies through the JSON-side types c and
        // d and converts each one. A null isSystem becomes false through Boolean.TRUE.equals. The
        // duration column holds nanoseconds, so 1500000000 becomes 1.5 seconds, and a null column
        // stays null.
        ScheduledJobDescriptorV1 descriptor = new ScheduledJobDescriptorV1(
                key,
                missingApplication,
                row.getInstant("createdAt"),
                row.getInstant("scheduledFor"),
                row.getInstantOrNull("startedAt"),
                INSTANCE.deserialize(
                        row.getBytes("backgroundJobDescriptor"),
                        c.class
                ).a(),
                INSTANCE.deserialize(
                        row.getBytes("retryStrategy"),
                        d.class
                ).g(),
                INSTANCE.deserialize(
                        row.getBytes("repeatStrategy"),
                        d.class
                ).g(),
                PublicationStrategyDto.valueOf(row.getString("publishStrategy")),
                ScheduledJobStatus.valueOf(row.getString("status")),
                row.getNumber("retry").intValueExact(),
                row.getNumber("repeat").intValueExact(),
                row.getStringOrNull("description"),
                schedules,
                INSTANCE.deserialize(
                        row.getBytes("resultsKeeping"),
                        e.class
                ).f(),
                Boolean.TRUE.equals(row.getBooleanOrNull("isSystem")),
                row.getStringOrNull("lastExecutionError"),
                row.getNumberOrNull("lastExecutionDuration") == null ? null :
                        Duration.ofNanos(row.getNumber("lastExecutionDuration").longValue())
        );

        // Serialized after the descriptor is fully built; the bytes are what doExport writes to
        // job.bin.
        final ByteString descriptorBytes = INSTANCE.serialize(descriptor);

        return new ScheduledJobEntity(descriptor.getId().I(), descriptorBytes);
    }

}
