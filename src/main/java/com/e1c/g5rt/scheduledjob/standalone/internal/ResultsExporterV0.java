/*
 * Streams every row of the V0 scheduled job results view out to a directory tree, one file per
 * result. doExport repeatedly calls readPage, which runs one ordered query on first use and then
 * drains the shared row iterator, up to 2000 rows per call. Each non-empty batch becomes a
 * numbered page directory holding one subdirectory per job key. Each row is rebuilt into a k,
 * serialized, and written through the supplied IFileWriter as result-<id>.bin. The open row set
 * and the connection live in fields until close releases them.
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
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import java8.util.function.Supplier;

public final class ResultsExporterV0 implements IStorageExporter {
    /**
     * Page directories are named with this prefix followed by a 1-based page number;
     * ResultsImporterV0 recognises pages by this prefix, so both sides must agree on it.
     */
    static final String SCHEDULED_JOBS_PAGE_PREFIX = "pg";

    /**
     * Upper bound on rows per page directory; 4500 rows export as pages of 2000, 2000 and 500.
     */
    private static final int SCHEDULED_JOB_RESULTS_PAGE_SIZE = 2000;

    /**
     * Built once per class and shared by every instance; it registers only the V0 results view for
     * the connections created below.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(new ITableView[] {
                    ScheduledJobResultsStorageSchemaV0.VIEW });

    private final ITreeSqlConnection connection;

    /**
     * Null until the first readPage; afterwards it holds the open query result across calls, so
     * each page continues where the previous one stopped.
     */
    private ITreeSqlRowSet rowSet;
    private Iterator<ITreeSqlRow> rowIterator;

    public ResultsExporterV0(IG5DataLayer dataLayer, IDatabaseConnectionInfo ci,
            ITreeSqlCache treeSqlCache) {
        // The connection is opened in the constructor and stays open until close, even if doExport
        // is never called.
        this.connection = dataLayer.createConnection(ci, DEPENDENCIES, treeSqlCache);
    }

    @Override
    public void doExport(Supplier<Path> dstPathSup, IFileWriter writer) {
        Path rootPath = dstPathSup.get();

        int pageNumber = 0;
        while (true) {
            // Incremented before the read, so numbering starts at 1, and the number taken by the
            // final empty read is never used for a path.
            pageNumber++;

            List<ScheduledJobResultEntity> resultRecords = readPage(SCHEDULED_JOB_RESULTS_PAGE_SIZE);
            // An empty page means the iterator is exhausted, and this is the loop's only exit;
            // because the row set is kept, a second doExport on the same instance finds no rows
            // and writes nothing.
            if (resultRecords.isEmpty()) {
                break;
            }

            Path pagePath = rootPath.resolve(SCHEDULED_JOBS_PAGE_PREFIX + pageNumber);

            for (ScheduledJobResultEntity result : resultRecords) {
                // Layout is root/pgN/<jobKey>/result-<id>.bin with the raw job key as the
                // directory name; a job whose rows straddle a page boundary appears under two page
                // directories.
                Path jobPagePath = pagePath.resolve(result.getScheduledJobId());
                String fileName =
                        ResultsImporterV0.JOB_RESULT_FILE_PREFIX + result.getResultId() + ".bin";

                // An IOException from the stream is rethrown from the callback as
                // UncheckedIOException rather than being swallowed.
                writer.out(jobPagePath, fileName, outputStream -> {
                    try {
                        result.getResult().writeTo(outputStream);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
            }
        }
    }

    /**
     * Reads {scheduled job} entity in paged manner
     *
     * @param maxRows number of rows to read
     * @return list of {scheduled job} entity, loaded during reading operation
     */
    public List<ScheduledJobResultEntity> readPage(int maxRows) {
        // The query runs only on the first call; ordering by jobKey then ascending id keeps each
        // job's results contiguous and makes the page split repeatable.
        if (rowSet == null) {
            //@formatter:off
            SelectStatement selectStatement = selectQuery(select(field("id"),
                                                                 field("jobKey"),
                                                                 field("timestamp"),
                                                                 field("retry"),
                                                                 field("status"),
                                                                 field("result"),
                                                                 field("error")),
                                                          from(ScheduledJobResultsStorageSchemaV0.VIEW.getName()))
                    .orderBy(field("jobKey"), field("id").asc());
            //@formatter:on

            rowSet = connection.executeQuery(selectStatement);
            rowIterator = rowSet.iterator();
        }

        // Stops at maxRows or at the end of data, so only the last non-empty page can be short; a
        // maxRows of 0 always yields an empty list, and a negative one makes the ArrayList
        // constructor throw.
        List<ScheduledJobResultEntity> results = new ArrayList<>(maxRows);
        while (rowIterator.hasNext() && results.size() < maxRows) {
            // V0 selects no keepTill column, so the last argument of k and the entity's last
            // argument stay null, where V1 fills both from keepTill.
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
                    null
            );
            //@formatter:on

            results.add(new ScheduledJobResultEntity(row.getString("jobKey"),
                    row.getNumber("id").intValueExact(),
                    ScheduledSerializationHelper.INSTANCE.serialize(resultDto),
                    null));
        }

        // A new list is allocated on each call and belongs to the caller.
        return results;
    }

    @Override
    public void close() {
        // The row set is nulled after closing, and the connection is checked with isClosed, so
        // calling close twice closes nothing a second time.
        if (rowSet != null) {
            rowSet.close();
            rowSet = null;
        }

        if (!connection.isClosed()) {
            connection.close();
        }
    }
}
