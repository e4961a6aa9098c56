/*
 * Imports exported scheduled-job results from a directory tree into the results table of the V1
 * storage schema. doImport walks the tree and hands each page directory, recognised by the page
 * prefix of ResultsExporterV1, to processPage. processPage first reads the page's header.bin into
 * a key-to-file-name map, then collects every result- file below the page into entities via
 * readResult. Each page's entities are deserialized, turned into insert parameters and written by
 * write as one batch inside its own transaction on a freshly created connection. Between pages the
 * importer keeps no state beyond the connection supplier.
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
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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

public final class ResultsImporterV1 implements IStorageImporter
{
    /**
     * Connection dependencies are built once per class from the V1 results view and the version
     * view, and every connection created by the supplier reuses them.
     */
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(new ITableView[] {
                    ScheduledJobResultsStorageSchemaV1.VIEW,
                    VersionView.VERSION_VIEW});
    private static final Logger LOGGER = LoggerFactory.getLogger("Jobs.Scheduled");

    /**
     * Marks result files inside a page; readResult also skips exactly this many characters to
     * reach the numeric id, so changing it changes the expected file-name format.
     */
    static final String JOB_RESULT_FILE_PREFIX = "result-";

    /**
     * Creates a new connection on each get(); write closes each one, so nothing stays open between
     * calls.
     */
    private final Supplier<ITreeSqlConnection> connectionSupplier;

    public ResultsImporterV1(IG5DataLayer dataLayer, IDatabaseConnectionInfo info, ITreeSqlCache pathCache)
    {
        this.connectionSupplier = () -> dataLayer.createConnection(info, DEPENDENCIES, pathCache);
    }

    /**
     * Page directories may sit at any depth under path, including path itself, since walkFileTree
     * also passes the root directory to preVisitDirectory. Files outside page directories are
     * ignored.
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
                    if (dirName.startsWith(ResultsExporterV1.SCHEDULED_JOBS_PAGE_PREFIX))
                    {
                        processPage(path);
                        // processPage has already walked this subtree, so skipping it keeps its
                        // files from being visited a second time by this outer walk.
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
                    // An unreadable file or directory is skipped and the walk goes on instead of
                    // aborting the import.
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
            // An IOException from walkFileTree itself is rethrown unchecked; failures inside
            // processPage are already UncheckedIOException and pass through unchanged.
            throw new UncheckedIOException(ioe);
        }
    }

    // Файл с информацией о данных page-директории находится внутри самой page-директории
    // /.../storage/pg-0001/header.bin
    // { key -> { file-name -> record } }
    private static Map<String, Map<String, ResultHeaderRecord>> readResultHeader(Path jobDir)
    {
        Path headerFile = jobDir.resolve("header.bin");
        // Without a header file the page is imported with no keep-till data, because readResult
        // then builds a default record for every file.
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

            // A null deserialization result yields an empty map, with the same effect as a missing
            // header.
            if (headerRecords == null)
            {
                return result;
            }

            for (ResultHeaderRecord headerRecord : headerRecords)
            {
                // Groups records by key, then by file name; if two records share both, the later
                // one in the array replaces the earlier.
                result.computeIfAbsent(headerRecord.key, (__) -> new HashMap<>())
                        .put(headerRecord.file, headerRecord);
            }
        }
        catch (IOException ioe)
        {
            // Only IOException is caught here: the warning is logged and the page falls back to an
            // empty header map, while other exceptions propagate.
            LOGGER.warn("Using oldest archive version because file {} reading error: {}",
                    "header.bin", ioe.getMessage());
            return new HashMap<>();
        }
        return result;
    }

    private void processPage(Path path)
    {
        // Headers are read before the walk because readResult looks up each file's record in this
        // map.
        Map<String, Map<String, ResultHeaderRecord>> headers = readResultHeader(path);

        List<ScheduledJobResultEntity> jobs = new ArrayList<>();
        try
        {
            // This inner walk descends into every subdirectory of the page, so result files in
            // nested directories are collected too, each keyed by its own immediate parent.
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
                    // Only files starting with result- become entities; header.bin and other files
                    // are passed over.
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

        // All results of one page go to a single write call, so each page gets its own
        // transaction; an empty page still opens a connection and calls executeDmlBatch with an
        // empty list.
        write(jobs);
    }

    /**
     * Converts entities to insert parameters in input order and drops any whose stored result
     * deserializes to null, so the returned list can be shorter than jobs.
     */
    private static List<IHostParameterContainer> prepareInsertParameters(
            List<ScheduledJobResultEntity> jobs)
    {

        List<IHostParameterContainer> jobsParams = StreamSupport.stream(jobs)
                .map((ScheduledJobResultEntity job) -> {
                    InjectableValues.Std injectableValues = new InjectableValues.Std();
                    // The j built from the entity's scheduled-job id is registered under its class
                    // as an injectable value, making it available to Jackson injection while k is
                    // deserialized.
                    injectableValues.addValue(j.class, new j(job.getScheduledJobId()));

                    k results =
                            ScheduledSerializationHelper.INSTANCE.deserialize(job.getResult(), k.class,
                                    injectableValues);

                    if (results == null)
                    {
                        // Если результат равен null, то не записываем его в БД
                        return null;
                    }

                    // The names given here must match the parameter names of
                    // makeBatchInsertStatement one for one; status is stored as the name() of M().
                    return HostParameterContainer.of("id", job.getResultId(), "jobKey", job.getScheduledJobId(),
                            "timestamp", results.K(), "retry", results.l(), "status", results.M().name(), "result",
                            results.N(), "error", results.O(), "keepTill", results.P());
                }).filter(Objects::nonNull).collect(Collectors.toList());
        return jobsParams;
    }

    /**
     * Column and parameter arrays list the same eight names in the same order, so each column is
     * bound to the host parameter of the same name.
     */
    private static IInsertStatement makeBatchInsertStatement()
    {
        return QueryConstruct.insert(QueryConstruct.into(ScheduledJobResultsStorageSchemaV1.VIEW.getName()),
                QueryConstruct.columns(
                        new String[] {"id", "jobKey", "timestamp", "retry", "status", "result", "error", "keepTill"}),
                QueryConstruct.parameters(
                        new String[] {"id", "jobKey", "timestamp", "retry", "status", "result", "error", "keepTill"}));
    }

    /**
     * Deserialization runs inside prepareInsertParameters after beginTransaction, so a failing
     * result throws before commit and the connection is still closed by try-with-resources.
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
     * Builds one entity from a result file: the bytes are kept raw, the id comes from the file
     * name, and the keep-until time comes from the header record for that key and file name.
     */
    private static ScheduledJobResultEntity readResult(Path resultFile,
            Map<String, Map<String, ResultHeaderRecord>> headers)
    {
        // The key is the name of the directory directly containing the file, the same key under
        // which readResultHeader grouped the records.
        String key = resultFile.getParent().getFileName().toString();

        try (InputStream is =
                     new BufferedInputStream(resultFile.getFileSystem().provider().newInputStream(resultFile)))
        {
            ByteString resultBytes = ByteString.readFrom(is);
            String fileName = resultFile.getFileName().toString();
            int dotIndex = fileName.indexOf('.');
            // Expects result-<number>.<ext>: for result-42.bin the prefix is seven characters and
            // the first dot is at index 9, so substring(7, 9) gives 42. The id text must parse as
            // an int.
            int id = Integer.parseInt(fileName.substring(JOB_RESULT_FILE_PREFIX.length(), dotIndex));

            Map<String, ResultHeaderRecord> jobHeaders = headers.get(key);

            ResultHeaderRecord headerRecord;
            // A missing key, or a missing file name under a known key, gives a default record with
            // an empty keep-till, which leaves keepUntil null.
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
            // Default records built above have an empty keepTill, so they never reach
            // parseInstant.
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
     * Reads keepTill as epoch milliseconds, e.g. "1000" gives one second after the epoch. Any
     * parse failure, such as non-digits or a value outside the long range, yields null instead of
     * failing the import.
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
     * No-op, because connections are opened and closed within write and the importer holds nothing
     * to release.
     */
    @Override
    public void close()
    {
    }

    /**
     * One entry of header.bin, bound by Jackson to the JSON names file, key, id and keep-till;
     * ResultsImporterV2 uses this same type.
     */
    static class ResultHeaderRecord
    {
        @JsonProperty("file")
        String file;

        @JsonProperty("key")
        String key;

        @JsonProperty("id")
        int id;

        @JsonProperty("keep-till")
        String keepTill;

        /**
         * Jackson builds records through this constructor, matching each argument by its property
         * name; readResult also calls it directly for default records.
         */
        @JsonCreator
        ResultHeaderRecord(@JsonProperty("file") String file, @JsonProperty("key") String key,
                @JsonProperty("id") int id, @JsonProperty("keep-till") String keepTill)
        {
            this.file = file;
            this.key = key;
            this.id = id;
            this.keepTill = keepTill;
        }
    }
}
