/*
 * Loads results exported in the V0 layout back into the V0 results view. doImport walks the root
 * and treats every directory whose name starts with the exporters' page prefix as one page,
 * without descending further. processPage collects every result-* file beneath that page, and
 * readResult rebuilds an entity from the file's parent directory name, the id in its file name and
 * its bytes. write inserts the whole page as one batch inside one transaction on a fresh
 * connection, so each page commits on its own and a later failure leaves earlier pages in the
 * table. close does nothing because no connection outlives a write call.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5.treesql.dsl.QueryConstruct.columns;
import static com.e1c.g5.treesql.dsl.QueryConstruct.insert;
import static com.e1c.g5.treesql.dsl.QueryConstruct.into;
import static com.e1c.g5.treesql.dsl.QueryConstruct.parameters;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.treesql.ast.statements.IInsertStatement;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.cache.ITreeSqlCache;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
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
import java.util.List;
import java.util.Objects;

import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class ResultsImporterV0 implements IStorageImporter {
    private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES =
            StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(new ITableView[] {
                    ScheduledJobResultsStorageSchemaV0.VIEW });

    /**
     * Must match the exporters' file name prefix; readResult also uses its length to cut the
     * numeric id out of the name.
     */
    static final String JOB_RESULT_FILE_PREFIX = "result-";

    /**
     * A factory rather than a connection: every write call opens its own connection and closes it
     * when done.
     */
    private final Supplier<ITreeSqlConnection> connectionSupplier;

    public ResultsImporterV0(IG5DataLayer dataLayer, IDatabaseConnectionInfo ci,
            ITreeSqlCache treeSqlCache) {
        this.connectionSupplier = () -> dataLayer.createConnection(ci, DEPENDENCIES, treeSqlCache);
    }

    @Override
    public void doImport(Path rootPath) {
        try {
            // The root itself is offered to preVisitDirectory first, so a root whose name starts
            // with the page prefix is imported as a single page.
            Files.walkFileTree(rootPath, new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    if (dir.getFileName().toString()
                            .startsWith(ResultsExporterV0.SCHEDULED_JOBS_PAGE_PREFIX)) {
                        processPage(dir);
                        // SKIP_SUBTREE stops the outer walk from entering a page that processPage
                        // has already walked, so page-named directories nested inside a page are
                        // not imported as separate pages.
                        return FileVisitResult.SKIP_SUBTREE;
                    }

                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Files outside page directories, such as anything directly under the root,
                    // are ignored.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    // Entries that cannot be read are skipped without error, and the walk goes on.
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void processPage(Path dir) {
        // The whole page is held in memory before a single batch insert.
        List<ScheduledJobResultEntity> jobs = new ArrayList<>();

        try {
            Files.walkFileTree(dir, new FileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    // Only files named with the result prefix are loaded; other files in a page,
                    // such as a header.bin, are passed over.
                    if (!file.getFileName().toString().startsWith(JOB_RESULT_FILE_PREFIX)) {
                        return FileVisitResult.CONTINUE;
                    }

                    // visitFile fires for files at any depth under the page, and readResult always
                    // takes the immediate parent directory's name as the job key.
                    jobs.add(readResult(file));
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                        throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Runs even when no result files were found, passing an empty list to the batch insert.
        write(jobs);
    }

    private static List<IHostParameterContainer> prepareInsertParameters(
            List<ScheduledJobResultEntity> results) {
        // Each entity's bytes are deserialized into a k, with a j built from the job key supplied
        // as an injectable value; an entity that deserializes to null is dropped, so the batch can
        // be shorter than the page.
        return StreamSupport.stream(results)
                .map(jobResultEntity -> {
                    InjectableValues.Std injectableValues = new InjectableValues.Std();
                    injectableValues.addValue(j.class,
                            new j(jobResultEntity.getScheduledJobId()));
                    k scheduledJobResultDto =
                            ScheduledSerializationHelper.INSTANCE.deserialize(
                                    jobResultEntity.getResult(), k.class, injectableValues);
                    if (scheduledJobResultDto == null) {
                        return null;
                    }
                    // id and jobKey come from the file path, not from the deserialized bytes; the
                    // other columns come from the deserialized object, status is stored by its
                    // name(), and dataAreaId is fixed at -1 for every row.
                    return HostParameterContainer.of("id", jobResultEntity.getResultId(), "jobKey",
                            jobResultEntity.getScheduledJobId(), "timestamp",
                            scheduledJobResultDto.K(), "retry",
                            scheduledJobResultDto.l(), "status",
                            scheduledJobResultDto.M().name(), "result",
                            scheduledJobResultDto.N(), "error",
                            scheduledJobResultDto.O(), "dataAreaId", -1);
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static IInsertStatement makeBatchInsertStatement() {
        String tableName = ScheduledJobResultsStorageSchemaV0.VIEW.getName();
        // Column and parameter names must match the keys set in prepareInsertParameters; adding a
        // column needs a change in both places.
        return insert(into(tableName),
                columns("id", "jobKey", "timestamp", "retry", "status", "result", "error",
                        "dataAreaId"),
                parameters("id", "jobKey", "timestamp", "retry", "status", "result", "error",
                        "dataAreaId"));
    }

    public void write(List<ScheduledJobResultEntity> results) {
        final IInsertStatement insertStatement = makeBatchInsertStatement();
        // Try-with-resources closes the connection on every path, and commit is reached only if
        // the batch call returns normally.
        try (ITreeSqlConnection connection = connectionSupplier.get()) {
            connection.beginTransaction();

            connection.executeDmlBatch(insertStatement, prepareInsertParameters(results));

            connection.commit();
        }
    }

    @Override
    public void close() {
        // no-op
    }

    private static ScheduledJobResultEntity readResult(Path file) {
        // The job key is the name of the file's parent directory, which the V0 exporter sets to
        // the raw job key.
        String scheduledJobId = file.getParent().getFileName().toString();

        try (InputStream is = new BufferedInputStream(
                file.getFileSystem().provider().newInputStream(file))) {
            // The whole file is read into memory as the serialized result.
            ByteString result = ByteString.readFrom(is);

            String fileName = file.getFileName().toString();
            // The id is the text between the prefix and the first dot, so result-42.bin gives
            // substring(7, 9) = "42"; a name with no dot makes substring throw, and non-digits
            // make parseInt throw NumberFormatException.
            int idx = fileName.indexOf('.');
            int resultId = Integer.parseInt(
                    fileName.substring(
                            ResultsImporterV0.JOB_RESULT_FILE_PREFIX.length(), idx));

            // keepTill is null because V0 files carry none.
            return new ScheduledJobResultEntity(scheduledJobId, resultId, result, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
