/*
 * Exports the V1 results view in the same page layout as the V0 exporter, adding keepTill and a
 * per-page header file. readPage lazily runs one ordered query that also selects keepTill and
 * returns up to 2000 entities per call from the shared iterator. doExport writes each entity's
 * serialized k to pgN/<jobKey>/result-<id>.bin while collecting a ResultHeaderRecord for it, then
 * serializes the collected records as one array into pgN/header.bin. The header is written only
 * after all of its page's result files, so a failure mid-page leaves that page without a header.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.treesql.dsl.QueryConstruct.field;
import static com.e1c.g5.treesql.dsl.QueryConstruct.from;
import static com.e1c.g5.treesql.dsl.QueryConstruct.selectQuery;
import static com.e1c.g5.treesql.dsl.SelectList.select;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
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

public final class ResultsExporterV1 implements IStorageExporter {
    static final String SCHEDULED_JOBS_PAGE_PREFIX = "pg";
    /**
     * File names are this prefix, the numeric result id and ".bin", for example result-42.bin.
     */
    static final String JOB_RESULT_FILE_PREFIX = "result-";
    /**
     * Fixed name of each page's header file, placed directly in the page directory beside the job
     * subdirectories.
     */
    static final String JOB_RESULT_PAGE_HEADER = "header.bin";

    /**
     * Also bounds the number of records in one header, since one record is added per row.
     */
    private static final int SCHEDULED_JOB_RESULTS_PAGE_SIZE = 2000;

    /**
     * Registers the V1 results view together with VersionView.VERSION_VIEW for the connection.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(new ITableView[] {
                    ScheduledJobResultsStorageSchemaV1.VIEW, VersionView.VERSION_VIEW
            });

    private final ITreeSqlConnection connection;

    /**
     * Kept open between readPage calls; only close clears it.
     */
    private ITreeSqlRowSet rowSet;
    private Iterator<ITreeSqlRow> rowIterator;

    public ResultsExporterV1(IG5DataLayer dataLayer, IDatabaseConnectionInfo ci,
            ITreeSqlCache treeSqlCache) {
        this.connection = dataLayer.createConnection(ci, DEPENDENCIES, treeSqlCache);
    }

    @Override
    public void doExport(Supplier<Path> dstPathSup, IFileWriter writer) {
        Path rootPath = dstPathSup.get();

        int pageNumber = 0;
        while (true) {
            // Starts page numbering at 1 (pg1, pg2, ...).
            pageNumber++;

            List<ScheduledJobResultEntity> resultRecords = readPage(SCHEDULED_JOB_RESULTS_PAGE_SIZE);
            // The loop ends on the first empty read, so no header is written for an empty page and
            // each header holds at least one record.
            if (resultRecords.isEmpty()) {
                break;
            }

            Path pagePath = rootPath.resolve(SCHEDULED_JOBS_PAGE_PREFIX + pageNumber);

            // Sized to the page limit; records are added in the same order the result files are
            // written.
            List<ResultsImporterV1.ResultHeaderRecord> listHeaderRecords = new ArrayList<>(
                    SCHEDULED_JOB_RESULTS_PAGE_SIZE);
            for (ScheduledJobResultEntity result : resultRecords) {
                Path jobPagePath = pagePath.resolve(result.getScheduledJobId());
                String fileName = JOB_RESULT_FILE_PREFIX + result.getResultId() + ".bin";

                // null keepTill is written as an empty string
                int resultId = result.getResultId();
                // Stores the bare file name, the job key and the id; keepTill is written as
                // decimal epoch milliseconds, so an instant 1500 ms after the epoch becomes
                // "1500".
                listHeaderRecords.add(new ResultsImporterV1.ResultHeaderRecord(fileName,
                        result.getScheduledJobId(), resultId,
                        result.getKeepTill() == null ? "" : ("" + result.getKeepTill()
                                .toEpochMilli())));

                // Results are written before the header, so on a write failure the result files
                // already written exist without a header for their page.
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

            // The header goes into the page directory itself, not into any job subdirectory.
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
        // Same lazily run query as in V0, with keepTill added to the select list; the order is
        // again jobKey, then ascending id.
        if (rowSet == null) {
            //@formatter:off
            SelectStatement selectStatement = selectQuery(select(field("id"),
                                                                 field("jobKey"),
                                                                 field("timestamp"),
                                                                 field("retry"),
                                                                 field("status"),
                                                                 field("result"),
                                                                 field("error"),
                                                                 field("keepTill")),
                                                          from(ScheduledJobResultsStorageSchemaV1.VIEW.getName()))
                    .orderBy(field("jobKey"), field("id").asc());
            //@formatter:on

            rowSet = connection.executeQuery(selectStatement);
            rowIterator = rowSet.iterator();
        }

        // Collects at most maxRows entities, or fewer once the iterator runs out.
        List<ScheduledJobResultEntity> results = new ArrayList<>(maxRows);
        while (rowIterator.hasNext() && results.size() < maxRows) {
            // keepTill is read twice from the row: once into k and once as the entity's keepTill,
            // which doExport turns into the header field.
            ITreeSqlRow row = rowIterator.next();

            //@formatter:off
            k resultDto = new k(
                    null,
                    row.getInstant("timestamp"),
                    new j(row.getString("jobKey")),
                    row.getNumber("retry").intValueExact(),
                    ScheduledJobResultStatusDto.valueOf(row.getString("status")),
                    row.getBytesOrNull("result"),
                    row.getStringOrNull("error"),
                    row.getInstantOrNull("keepTill")
            );
            //@formatter:on

            results.add(new ScheduledJobResultEntity(row.getString("jobKey"),
                    row.getNumber("id").intValueExact(),
                    ScheduledSerializationHelper.INSTANCE.serialize(resultDto),
                    row.getInstantOrNull("keepTill")));
        }

        return results;
    }

    @Override
    public void close() {
        // Closes the row set before the connection and guards both, so repeated close calls are
        // harmless.
        if (rowSet != null) {
            rowSet.close();
            rowSet = null;
        }

        if (!connection.isClosed()) {
            connection.close();
        }
    }
}
