/*
 * Exports each row of the V0 scheduled job workset view as a file tree. doExport calls readPage
 * repeatedly; readPage runs the select once, on its first call, and then takes up to 1000 rows per
 * call from the same iterator. fromRow rebuilds each row as a ScheduledJobDescriptorV0 and
 * serializes it again with the shared helper. Each job is written to "job.bin" under a page
 * directory and a directory named by the job id. close releases the row set and then the
 * connection.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledSerializationHelper.INSTANCE;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.IncompatibleDataException;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import java8.util.function.Supplier;

/**
 * {@link IStorageExporter} over the V0 scheduled job workset storage schema.
 */
public final class WorksetExporterV0 implements IStorageExporter {

    /**
     * Name of the file written inside each job's directory; the V1 and V2 exporters reuse it.
     */
    static final String SCHEDULED_JOB_FILE_NAME = "job.bin";

    /**
     * Largest number of rows per page directory, also reused by the V1 and V2 exporters.
     */
    static final int SCHEDULED_JOBS_PAGE_SIZE = 1000;

    /**
     * Prefix of page directory names; the page number follows it directly, for example "pg3".
     */
    static final String SCHEDULED_JOBS_PAGE_PREFIX = "pg";

    /**
     * Connection dependencies built once from the V0 view and shared by every instance.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(
                    ScheduledJobWorksetStorageSchemaV0.VIEW);

    private final ITreeSqlConnection connection;

    /**
     * Null until the first readPage call; together with rowIterator it keeps the query position
     * from one page to the next.
     */
    private @Nullable ITreeSqlRowSet rowSet;

    private @Nullable Iterator<ITreeSqlRow> rowIterator;

    public WorksetExporterV0(IG5DataLayer dataLayer, IDatabaseConnectionInfo databaseConnectionInfo,
            ITreeSqlCache treeSqlCache) {
        // The connection is opened here, not in doExport, so close is needed even if no export
        // runs.
        this.connection = dataLayer.createConnection(databaseConnectionInfo, DEPENDENCIES, treeSqlCache);
    }

    @Override
    public void doExport(Supplier<Path> pathProvider, IStorageExporter.IFileWriter fileWriter) {
        final Path srcPath = pathProvider.get();

        // The number is raised before each read, so the first directory is pg1. With 2500 rows the
        // pages hold 1000, 1000 and 500 jobs, and the fourth read returns empty and ends the loop.
        int pageNumber = 0;
        for (; ; ) {
            pageNumber++;
            final List<ScheduledJobEntity> scheduledJobDescriptors = readPage();

            if (scheduledJobDescriptors.isEmpty()) {
                break;
            }

            Path jobPagePath = srcPath.resolve(SCHEDULED_JOBS_PAGE_PREFIX + pageNumber);
            for (ScheduledJobEntity scheduledJobDescriptor : scheduledJobDescriptors) {
                // Each job gets its own directory, named by its id, under the page directory. The
                // callback writes the descriptor bytes, and an IOException is rethrown unchecked
                // because the callback cannot throw a checked exception.
                fileWriter.out(jobPagePath.resolve(scheduledJobDescriptor.getId()),
                        SCHEDULED_JOB_FILE_NAME,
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

    private List<ScheduledJobEntity> readPage() {
        // The query runs only on the first call, so later pages are consecutive slices of one
        // result set.
        if (rowSet == null) {
            SelectStatement statement = QueryConstruct.selectQuery(
                    SelectList.select(ScheduledJobWorksetStorageSchemaV0.FIELD_LIST),
                    QueryConstruct.from(ScheduledJobWorksetStorageSchemaV0.VIEW.getName())
            );
            rowSet = connection.executeQuery(statement);
            rowIterator = rowSet.iterator();
        }

        List<ScheduledJobEntity> result = new ArrayList<>(SCHEDULED_JOBS_PAGE_SIZE);
        // Stops at 1000 rows or at the end of the rows; an exception from fromRow ends the page
        // and reaches the caller.
        while (rowIterator.hasNext() && result.size() < SCHEDULED_JOBS_PAGE_SIZE) {
            result.add(fromRow(rowIterator.next()));
        }

        return result;
    }

    @Override
    public void close() {
        if (rowSet != null) {
            rowSet.close();
            // Clearing the field lets a second close skip the row set.
            rowSet = null;
        }

        // The state check lets close be called more than once without closing the connection
        // again.
        if (!connection.isClosed()) {
            connection.close();
        }
    }

    /**
     * A missing column, an unknown status or strategy name, a retry value outside the int range
     * (intValueExact) or a failed deserialization all throw RuntimeException, which is replaced by
     * IncompatibleDataException. Since JobSerializationException is unchecked, a deserialization
     * failure is replaced in the same way.
     */
    private static ScheduledJobEntity fromRow(ITreeSqlRow row) {
        final j key = new j(
                row.getString("jobKey")
        );

        ScheduledJobDescriptorV0 descriptor;
        try {
            descriptor = ScheduledJobDescriptorV0
                    .createBuilder(
                            key,
                            INSTANCE.deserialize(
                                            row.getBytes("backgroundJobDescriptor"),
                                            b.class
                                    )
                    )
                    .createdAt(row.getInstant("createdAt"))
                    .scheduledFor(row.getInstant("scheduledFor"))
                    .startedAt(row.getInstantOrNull("startedAt"))
                    .withStatus(ScheduledJobStatus.valueOf(row.getString("status")))
                    .withRetry(row.getNumber("retry").intValueExact())
                    .withRetryStrategy(
                            INSTANCE.deserialize(
                                            row.getBytes("retryStrategy"),
                                            d.class
                                    )
                    )
                    .withPublicationStrategy(
                            PublicationStrategyDto.valueOf(
                                    row.getString("publishStrategy")
                            )
                    )
                    .build();
        } catch (RuntimeException e) {
            throw new IncompatibleDataException();
        }

        // Serialization happens outside the try, so a failure here arrives as
        // JobSerializationException, not IncompatibleDataException.
        final ByteString descriptorBytes = INSTANCE.serialize(descriptor);

        // The id from the descriptor is the name of the job's directory in doExport.
        return new ScheduledJobEntity(descriptor.getId().I(), descriptorBytes);
    }

}
