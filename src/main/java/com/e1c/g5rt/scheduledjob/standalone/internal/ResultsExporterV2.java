/*
 * Exports scheduled job results in the same page layout and header format as V1, reusing
 * ResultsImporterV1.ResultHeaderRecord. There are two differences: job directories are named
 * through JobFilenameHelper.fileNameForJobKey instead of the raw key, and column selection and
 * row-to-entity mapping are delegated to DataMapper. readPage lazily queries scheduled_job_results
 * once, ordered by jobKey then ascending id, and returns up to 2000 entities per call from the
 * shared iterator. doExport turns each non-empty batch into a pgN directory of result files
 * followed by header.bin.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import java8.util.function.Supplier;

public final class ResultsExporterV2 implements IStorageExporter {
    /**
     * Registers the V2 results view and VersionView.VERSION_VIEW for connections made by this
     * class.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(new ITableView[] {
                    ScheduledJobResultsStorageSchemaV2.VIEW,
                    VersionView.VERSION_VIEW
            });

    static final String SCHEDULED_JOBS_PAGE_PREFIX = "pg";
    static final String JOB_RESULT_FILE_PREFIX = "result-";
    static final String JOB_RESULT_PAGE_HEADER = "header.bin";

    /**
     * At most this many results per page directory and per header; 2001 rows give pg1 with 2000
     * and pg2 with 1.
     */
    static final int SCHEDULED_JOB_RESULTS_PAGE_SIZE = 2000;

    private final ITreeSqlConnection connection;

    private ITreeSqlRowSet rowSet;
    private Iterator<ITreeSqlRow> rowIterator;

    public ResultsExporterV2(IG5DataLayer dataLayer, IDatabaseConnectionInfo ci,
            ITreeSqlCache treeSqlCache) {
        // The connection is created eagerly and held until close.
        this.connection = dataLayer.createConnection(ci, DEPENDENCIES, treeSqlCache);
    }

    @Override
    public void doExport(Supplier<Path> dstPathSup, IFileWriter writer) {
        Path rootPath = dstPathSup.get();

        int pageNumber = 0;
        while (true) {
            // Page numbers start at 1; the number used by the final empty read never becomes a
            // directory.
            pageNumber++;

            List<ScheduledJobResultEntity> resultRecords = readPage(SCHEDULED_JOB_RESULTS_PAGE_SIZE);
            if (resultRecords.isEmpty()) {
                break;
            }

            Path pagePath = rootPath.resolve(SCHEDULED_JOBS_PAGE_PREFIX + pageNumber);

            List<ResultsImporterV1.ResultHeaderRecord> listHeaderRecords = new ArrayList<>(
                    SCHEDULED_JOB_RESULTS_PAGE_SIZE);
            for (ScheduledJobResultEntity result : resultRecords) {
                // The directory name comes from JobFilenameHelper, while the header record below
                // keeps the unconverted job key, so header.bin carries the key however the
                // directory is named.
                Path jobPagePath = pagePath.resolve(JobFilenameHelper.fileNameForJobKey(result.getScheduledJobId()));
                // The result id alone names the file, for example result-42.bin.
                String fileName = JOB_RESULT_FILE_PREFIX + result.getResultId() + ".bin";

                // null keepTill is written as an empty string
                int resultId = result.getResultId();
                // Records are collected in write order; the keepTill field is its epoch
                // milliseconds as decimal text.
                listHeaderRecords.add(new ResultsImporterV1.ResultHeaderRecord(fileName,
                        result.getScheduledJobId(), resultId,
                        result.getKeepTill() == null ? "" : ("" + result.getKeepTill()
                                .toEpochMilli())));

                writer.out(jobPagePath, fileName, outputStream -> {
                    try {
                        result.getResult().writeTo(outputStream);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }

            // header of the page
            ByteString headerData = ScheduledSerializationHelper.INSTANCE.serialize(
                    listHeaderRecords.toArray(new ResultsImporterV1.ResultHeaderRecord[] {}));

            // Written once per page after all its result files, into the page directory itself.
            writer.out(pagePath, JOB_RESULT_PAGE_HEADER, outputStream -> {
                try {
                    headerData.writeTo(outputStream);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }

    }


    /**
     * Reads {scheduled job} entity in paged manner
     *
     * @param maxRows number of rows to read
     * @return list of {scheduled job} entity, loaded during reading operation
     */
    public List<ScheduledJobResultEntity> readPage(int maxRows) {
        // The query is built and run only on the first call, and later calls keep reading the same
        // row set.
        if (rowSet == null) {
            // The DataMapper select list must include every column that resultEntityFromRow reads.
            SelectStatement selectStatement = selectQuery(DataMapper.getResultTableSelectList(),
                    from("scheduled_job_results"))
                    .orderBy(field("jobKey"), field("id").asc());
            rowSet = connection.executeQuery(selectStatement);
            rowIterator = rowSet.iterator();
        }

        List<ScheduledJobResultEntity> results = new ArrayList<>(maxRows);
        // Stops at maxRows or the end of data; a maxRows of 0 returns an empty list, which
        // doExport treats as the end.
        while (rowIterator.hasNext() && results.size() < maxRows) {
            ITreeSqlRow row = rowIterator.next();
            // The mapped entity must supply the job key, result id, serialized result and keepTill
            // that doExport reads.
            results.add(DataMapper.resultEntityFromRow(row));
        }

        return results;
    }

    @Override
    public void close() {
        // Nulling rowSet and checking isClosed let close be called more than once.
        if (rowSet != null) {
            rowSet.close();
            rowSet = null;
        }

        if (!connection.isClosed()) {
            connection.close();
        }
    }
}
