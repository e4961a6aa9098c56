/*
 * Imports exported scheduled-job results from a directory tree into the results table of the V2
 * storage schema. doImport finds page directories by the ResultsExporterV2 page prefix, and
 * processPage reads each page's header.bin and then collects its result- files through readResult.
 * write deserializes each page's results and inserts them as one batch in its own transaction on a
 * new connection. Header entries use ResultHeaderRecord from ResultsImporterV1, and each result's
 * key is derived from its parent directory name through JobFilenameHelper.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.statements.IInsertStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.e1c.g5rt.scheduledjob.standalone.internal.ResultsImporterV1.ResultHeaderRecord;
import com.fasterxml.jackson.databind.InjectableValues;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;

public final class ResultsImporterV2 implements IStorageImporter
{
    /**
     * Built once per class from the V2 results view and the version view; every connection from
     * the supplier reuses these dependencies.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(new ITableView[] {
                    ScheduledJobResultsStorageSchemaV2.VIEW,
                    VersionView.VERSION_VIEW});
    /**
     * Filters result files in a page, and its length is what readResult skips to reach the numeric
     * id.
     */
    static final String JOB_RESULT_FILE_PREFIX = "result-";
    private static final Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

    /**
     * Each get() creates a new connection, which write closes after its transaction.
     */
    private final Supplier<ITreeSqlConnection> connectionSupplier;

    public ResultsImporterV2(IG5DataLayer dataLayer, IDatabaseConnectionInfo info, ITreeSqlCache pathCache)
    {
        this.connectionSupplier = () -> dataLayer.createConnection(info, DEPENDENCIES, pathCache);
    }

    /**
     * The root path is also offered to preVisitDirectory, so path itself is processed when its
     * name carries the page prefix; non-page files are ignored.
     */
    @Override
    public void doImport(Path path)
    {
        try
        {
            Files.walkFileTree(path, new FileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
                {
                    String dirName = path.getFileName().toString();
                    if (dirName.startsWith(ResultsExporterV2.SCHEDULED_JOBS_PAGE_PREFIX))
                    {
                        processPage(path);
                        // processPage has already walked the whole page, so its subtree is skipped
                        // to avoid visiting those files twice.
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path path, IOException e)
                {
                    // Unreadable entries are skipped so one bad file or directory does not stop
                    // the import.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path path, IOException e)
                {
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ioe)
        {
            // Failures inside processPage are already UncheckedIOException and pass through; only
            // walkFileTree's own IOException is wrapped here.
            throw new UncheckedIOException(ioe);
        }
    }

    // Файл с информацией о данных page-директории находится внутри самой page-директории
    // /.../storage/pg-0001/header.bin
    // { key -> { file-name -> record } }
    private static Map<String, Map<String, ResultHeaderRecord>> readResultHeader(Path jobDir)
    {
        Path headerFile = jobDir.resolve("header.bin");
        // With no header file every result gets a default record, so no keep-until time is
        // imported for this page.
        if (!Files.exists(headerFile))
        {
            return new HashMap<>();
        }

        Map<String, Map<String, ResultHeaderRecord>> result = new HashMap<>();
        try (BufferedInputStream bis =
                     new BufferedInputStream(headerFile.getFileSystem().provider().newInputStream(headerFile)))
        {
            ResultHeaderRecord[] headerRecords =
                    ScheduledSerializationHelper.INSTANCE
                            .deserialize(ByteString.readFrom(bis), ResultHeaderRecord[].class);

            // A null array is treated like a missing header and gives an empty map.
            if (headerRecords == null)
            {
                return result;
            }

            for (ResultHeaderRecord headerRecord : headerRecords)
            {
                // Grouped by key, then by file name; a later record with the same key and file
                // name overwrites the earlier one.
                result.computeIfAbsent(headerRecord.key, (__) -> new HashMap<>())
                        .put(headerRecord.file, headerRecord);
            }
        }
        catch (IOException ioe)
        {
            // On an IOException the warning is logged and the page is imported without header
            // data; other exceptions propagate.
            LOGGER.warn("Using oldest archive version because file {} reading error: {}",
                    "header.bin", ioe.getMessage());
            return new HashMap<>();
        }
        return result;
    }

    private void processPage(Path path)
    {
        // Must come before the walk, since every readResult call looks its file up in this map.
        Map<String, Map<String, ResultHeaderRecord>> headers = readResultHeader(path);

        List<ScheduledJobResultEntity> jobs = new ArrayList<>();
        try
        {
            // Descends into all subdirectories of the page, so nested result files are collected
            // as well.
            Files.walkFileTree(path, new FileVisitor<Path>()
            {
                @Override
                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs)
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                {
                    String fileName = path.getFileName().toString();
                    // Files without the result- prefix, header.bin among them, are not read.
                    if (fileName.startsWith(JOB_RESULT_FILE_PREFIX))
                    {
                        ScheduledJobResultEntity result = readResult(path, headers);
                        jobs.add(result);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path path, IOException e)
                {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path path, IOException e)
                {
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        catch (IOException ioe)
        {
            throw new UncheckedIOException(ioe);
        }

        // One write per page means one transaction per page; a page with no result files still
        // opens a connection and runs an empty batch.
        write(jobs);
    }

    /**
     * Keeps input order and drops entities whose result deserializes to null, so the output may be
     * shorter than jobs.
     */
    private static List<IHostParameterContainer> prepareInsertParameters(
            List<ScheduledJobResultEntity> jobs)
    {

        List<IHostParameterContainer> jobsParams = StreamSupport.stream(jobs)
                .map((ScheduledJobResultEntity job) -> {
                    // The injection context stays empty, so k is deserialized with no injected
                    // values.
                    InjectableValues.Std injectableValues = new InjectableValues.Std();

                    k results =
                            ScheduledSerializationHelper.INSTANCE.deserialize(job.getResult(), k.class,
                                    injectableValues);

                    if (results == null)
                    {
                        // Если результат равен null, то не записываем его в БД
                        return null;
                    }

                    // These nine names must match the parameter names of makeBatchInsertStatement
                    // one for one; status is stored as the name() of M().
                    return HostParameterContainer.of("id", job.getResultId(), "jobKey", job.getScheduledJobId(),
                            "startedAt", results.m(), "completedAt", results.K(), "retry", results.l(),
                            "status", results.M().name(), "result", results.N(), "error", results.O(), "keepTill",
                            results.P());
                }).filter(Objects::nonNull).collect(Collectors.toList());
        return jobsParams;
    }

    /**
     * Columns and parameters list the same nine names in the same order, binding each column to
     * the host parameter of that name.
     */
    private static IInsertStatement makeBatchInsertStatement()
    {
        return QueryConstruct.insert(QueryConstruct.into(ScheduledJobResultsStorageSchemaV2.VIEW.getName()),
                QueryConstruct.columns(new String[] {"id", "jobKey", "startedAt", "completedAt", "retry", "status",
                        "result", "error", "keepTill"}),
                QueryConstruct.parameters(new String[] {"id", "jobKey", "startedAt", "completedAt", "retry",
                        "status", "result", "error", "keepTill"}));
    }

    /**
     * prepareInsertParameters runs after beginTransaction, so a deserialization failure throws
     * before commit, and try-with-resources still closes the connection.
     */
    public void write(List<ScheduledJobResultEntity> jobs)
    {
        IInsertStatement insertCommand = makeBatchInsertStatement();

        try (ITreeSqlConnection connection = connectionSupplier.get())
        {
            connection.beginTransaction();
            connection.executeDmlBatch(insertCommand, prepareInsertParameters(jobs));
            connection.commit();
        }
    }

    /**
     * Reads the raw bytes of one result file and pairs them with an id parsed from the file name
     * and a keep-until time from the header map.
     */
    private static ScheduledJobResultEntity readResult(Path resultFile,
            Map<String, Map<String, ResultHeaderRecord>> headers)
    {
        // The header map is looked up with this derived key, so header records only match when
        // their key field holds the same derived form.
        String key =
                JobFilenameHelper.jobKeyFromFileName(resultFile.getParent().getFileName().toString());

        try (InputStream is =
                     new BufferedInputStream(resultFile.getFileSystem().provider().newInputStream(resultFile)))
        {
            ByteString resultBytes = ByteString.readFrom(is);
            String fileName = resultFile.getFileName().toString();
            int dotIndex = fileName.indexOf('.');
            // For result-42.bin, the seven-character prefix and the dot at index 9 give
            // substring(7, 9) = 42; the text must parse as an int.
            int id = Integer.parseInt(fileName.substring(JOB_RESULT_FILE_PREFIX.length(), dotIndex));

            Map<String, ResultHeaderRecord> jobHeaders = headers.get(key);

            ResultHeaderRecord headerRecord;
            // An unknown key, or an unknown file name under a known key, falls back to a default
            // record whose empty keep-till leaves keepUntil null.
            if (jobHeaders == null)
            {
                headerRecord = new ResultHeaderRecord(fileName, key, id, "");
            }
            else
            {
                headerRecord =
                        jobHeaders.getOrDefault(fileName, new ResultHeaderRecord(fileName, key, id, ""));
            }

            Instant keepUntil = null;
            // The empty keep-till of default records keeps them away from parseInstant.
            if (!headerRecord.keepTill.equals(""))
            {
                keepUntil = parseInstant(headerRecord);
            }

            return new ScheduledJobResultEntity(key, id, resultBytes, keepUntil);
        }
        catch (IOException ioe)
        {
            throw new UncheckedIOException(ioe);
        }
    }

    /**
     * keepTill is parsed as epoch milliseconds, e.g. "1000" is one second after the epoch; any
     * parse failure returns null instead of failing the import.
     */
    private static Instant parseInstant(ResultHeaderRecord headerRecord)
    {
        try
        {
            return Instant.ofEpochMilli(Long.parseLong(headerRecord.keepTill));
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Nothing to release, since write opens and closes its own connection.
     */
    @Override
    public void close()
    {
    }
}
