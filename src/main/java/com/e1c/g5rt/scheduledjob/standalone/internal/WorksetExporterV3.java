/*
 * Copies the non-system scheduled jobs in the workset table into a workspace tree, one page of
 * rows at a time, and then copies saved-job files into that tree. doExport asks readPage for pages
 * until one comes back empty. readPage runs the query only on its first call and keeps the row set
 * and iterator in fields, so each later call resumes where the last one stopped. fromRow turns
 * each row into a descriptor and then into serialized bytes. close releases the row set and the
 * connection that the constructor opened.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.utils.common.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import java8.util.function.Supplier;

public final class WorksetExporterV3 implements IStorageExporter {
    /**
     * Built once for the class and covering both the V3 workset view and the version view; every
     * connection this class creates is built with it.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES = StandaloneDerivativeDependenciesCreator
            .createDerivativeDependencies(new ITableView[]{ScheduledJobWorksetStorageSchemaV3.VIEW, VersionView.VERSION_VIEW});
    /**
     * Name of the workspace subfolder that receives copies of the saved-job files.
     */
    static final String SAVED_JOBS_PAGE_PREFIX = "save";
    private final ITreeSqlConnection connection;
    private final Path jobsSavePath;

    /**
     * Both stay null until the first readPage call; after that they carry the query's position
     * from one call to the next.
     */
    private ITreeSqlRowSet rowSet;
    private Iterator<ITreeSqlRow> rowIterator;
    private final G5ApplicationId applicationId;

    public WorksetExporterV3(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo, ITreeSqlCache cache,
                             G5ApplicationId applicationId, Path jobsSavePath) {
        this.jobsSavePath = jobsSavePath;
        // The connection is opened here, not on first use, so an exporter holds it from
        // construction until close.
        this.connection = dataLayer.createConnection(connectionInfo, DEPENDENCIES, cache);
        this.applicationId = applicationId;
    }

    @Override
    public void doExport(Supplier<Path> workspacePathSupplier, IFileWriter fileWriter) {
        // Incremented before each read, so the first page directory gets the suffix 1.
        int page = 0;
        final Path wkspPath = workspacePathSupplier.get();

        while (true) {
            page++;
            // If the page size were 100 and 250 rows matched, pages 1 and 2 would hold 100 jobs,
            // page 3 would hold 50, and the fourth read would be empty and end the export.
            List<ScheduledJobEntity> chunk = readPage(WorksetExporterV0.SCHEDULED_JOBS_PAGE_SIZE);
            if (chunk.isEmpty()) {
                final Path savedJobsPath = wkspPath.resolve(SAVED_JOBS_PAGE_PREFIX);
                // When jobsSavePath is missing or is not a directory, nothing is copied, but the
                // return below still ends the export.
                if (Files.exists(jobsSavePath) && Files.isDirectory(jobsSavePath))
                    try (Stream<Path> pathStream = Files.list(jobsSavePath)) {
                        // Files.list reads only the top level of jobsSavePath, and only names
                        // ending in the saved-job extension are copied, keeping their file names.
                        pathStream
                                .filter(p -> p.getFileName().toString().endsWith(ScheduledJobControlService.SAVED_JOB_EXT))
                                .forEach(p -> fileWriter.out(savedJobsPath, p.getFileName().toString(),
                                        stream -> {
                                                    // The writer callback can't throw checked
                                                    // exceptions, so a read failure is rethrown as
                                                    // UncheckedIOException.
                                                    try (InputStream in = Files.newInputStream(p)) {
                                                        IOUtils.copy(in, stream);
                                                    } catch (IOException e) {
                                                        throw new UncheckedIOException(e);
                                                    }
                                                }
                                        ));
                        // Leaving here closes the directory stream through try-with-resources and
                        // stops the page loop.
                        return;
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                return;
            }

            // Each job gets its own directory, named from its id, under the page directory, and
            // inside it one file with the fixed job file name holding the serialized descriptor;
            // the importers read the job key back from that directory name.
            Path pageDir = wkspPath.resolve(WorksetExporterV0.SCHEDULED_JOBS_PAGE_PREFIX + page);
            for (ScheduledJobEntity entity : chunk) {
                fileWriter.out(pageDir.resolve(JobFilenameHelper.fileNameForJobKey(entity.getId())),
                        WorksetExporterV0.SCHEDULED_JOB_FILE_NAME,
                        stream -> {
                            try {
                                entity.getDescriptor().writeTo(stream);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
            }
        }
    }

    /**
     * @param count records count
     * @return chunk of scheduled jobs
     */
    public List<ScheduledJobEntity> readPage(int count) {
        if (rowSet == null) {
            // Selects the schema's field list from scheduled_job_workset where isSystem is null or
            // false, so rows with no isSystem value are exported as ordinary jobs.
            SelectStatement selectStatement = QueryConstruct.selectQuery(
                    SelectList.select(ScheduledJobWorksetStorageSchemaV3.FIELD_LIST),
                    QueryConstruct.from("scheduled_job_workset"),
                    QueryConstruct.where(
                        Expressions.isNull(QueryConstruct.field("isSystem"))
                                .or(QueryConstruct.field("isSystem").eq(false))
                    )
            );

            // Runs only once per exporter; later calls keep reading from the same iterator.
            rowSet = connection.executeQuery(selectStatement);
            rowIterator = rowSet.iterator();
        }

        // Returns up to count entities, and fewer only once the rows run out, so an empty list
        // means the result set is used up; a count of 0 also returns an empty list.
        List<ScheduledJobEntity> entities = new ArrayList<>(count);
        while (rowIterator.hasNext() && entities.size() < count) {
            entities.add(fromRow(rowIterator.next()));
        }

        return entities;
    }


    @Override
    public void close() {
        // Setting rowSet to null keeps a second close from closing it again; the connection is
        // closed only if it is still open.
        if (rowSet != null) {
            rowSet.close();
            rowSet = null;
        }
        if (!connection.isClosed())
            connection.close();
    }

    private ScheduledJobEntity fromRow(ITreeSqlRow row) {
        // The row becomes a descriptor bound to this exporter's application id, and its serialized
        // bytes are stored in the entity under a key taken from the descriptor id.
        ScheduledJobDescriptor descriptor = DataMapper.descriptorFromRow(row, applicationId);
        ByteString data = ScheduledSerializationHelper.INSTANCE.serialize(descriptor);

        return new ScheduledJobEntity(descriptor.getId().I(), data);
    }
}
