/*
 * Loads scheduled jobs from an exported workspace tree into the V0 workset table. doImport walks
 * the whole tree and turns each file with the fixed job file name into an entity, keyed by the
 * name of the directory holding it. write then inserts all the entities as one batch in one
 * transaction, on a connection made for that call. Each entity's bytes are deserialized as a V0
 * descriptor and mapped onto ten insert parameters; an entity that deserializes to null is dropped
 * without error.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/*
 * При импорте мы не удаляем те job'ы, которые уже есть в базе.
 */
public final class WorksetImporterV0 implements IStorageImporter {
  /**
   * Covers only the V0 workset view, with no version view.
   */
  private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES = StandaloneDerivativeDependenciesCreator
      .createDerivativeDependencies(new ITableView[]{ScheduledJobWorksetStorageSchemaV0.VIEW});
  /**
   * Each get() creates a new connection, so one importer never keeps a connection open between
   * writes, and close has nothing to release.
   */
  private final Supplier<ITreeSqlConnection> connectionSupplier;


  public WorksetImporterV0(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo, ITreeSqlCache cache) {
    this.connectionSupplier
        = () -> dataLayer.createConnection(connectionInfo, DEPENDENCIES, cache);
  }

  @Override
  public void doImport(Path jobsRoot) {
    List<ScheduledJobEntity> jobs = new ArrayList<>();
    try {
      // The walk goes to any depth and matches only on file name, so a job file counts wherever it
      // sits in the tree.
      Files.walkFileTree(jobsRoot, new FileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
          if (file.getFileName().toString().equals(WorksetExporterV0.SCHEDULED_JOB_FILE_NAME)) {
            jobs.add(readJob(file));
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      // Only IOException from the walk itself is wrapped here; an UncheckedIOException from
      // readJob passes straight through.
      throw new UncheckedIOException(e);
    }
    // Runs after the whole tree has been read, with every job held in memory, and is called even
    // when no file matched.
    write(jobs);
  }

  public void write(List<ScheduledJobEntity> jobs) {
    try (ITreeSqlConnection connection = connectionSupplier.get()) {
      // The commit comes only after the full batch, so if the batch throws, commit is not reached
      // and try-with-resources closes the connection.
      connection.beginTransaction();
      connection.executeDmlBatch(makeInsertStatement(), prepareInsertParameters(jobs));
      connection.commit();
    }
  }

  private static ScheduledJobEntity readJob(Path jobPath) {
    // The key is the name of the job's parent directory, which is the per-job directory the
    // exporter creates from the job id.
    String jobKey = jobPath.getParent().getFileName().toString();
    ByteString descriptor = readFromByteString(jobPath);
    return new ScheduledJobEntity(jobKey, descriptor);
  }

  @Override
  public void close() {
  }

  private static ByteString readFromByteString(Path descriptor) {
    try (InputStream in = newInputStream(descriptor)) {
      return ByteString.readFrom(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static InputStream newInputStream(Path file) throws IOException {
    // Opens through the path's own file system provider, so paths from non-default file systems
    // can be read too.
    return new BufferedInputStream(file.getFileSystem().provider().newInputStream(file));
  }

  private static IInsertStatement makeInsertStatement() {
    // The column names and parameter names are identical and in the same order, and each must
    // match a key that prepareParameters puts in its map.
    return QueryConstruct.insert(
        QueryConstruct.into(ScheduledJobWorksetStorageSchemaV0.VIEW.getName()),
        QueryConstruct.columns(new String[]{"jobKey", "dataAreaId", "backgroundJobDescriptor", "createdAt", "scheduledFor",
            "startedAt", "status", "retry", "retryStrategy", "publishStrategy"}),
        QueryConstruct.parameters(new String[]{"jobKey", "dataAreaId", "backgroundJobDescriptor", "createdAt", "scheduledFor",
            "startedAt", "status", "retry", "retryStrategy", "publishStrategy"})
    );
  }

  private static HostParameterContainer prepareParameters(ScheduledJobDescriptorV0 desc) {
    // Sized for the ten columns of the insert.
    Map<String, Object> parameters = new HashMap<>(10);
    parameters.put("jobKey", desc.getId().I());
    // Every imported row gets the fixed dataAreaId of -1.
    parameters.put("dataAreaId", -1);
    parameters.put("backgroundJobDescriptor",
        ScheduledSerializationHelper.INSTANCE.serialize(desc.getBackgroundJobDescriptor()));
    parameters.put("createdAt", desc.getCreatedAt());
    parameters.put("scheduledFor", desc.getScheduledFor());
    parameters.put("startedAt", desc.getStartedAt());
    // Enum values are stored by name, as is publishStrategy below.
    parameters.put("status", desc.getStatus().name());
    parameters.put("retry", desc.getRetry());
    parameters.put("retryStrategy",
        ScheduledSerializationHelper.INSTANCE.serialize(desc.getRetryStrategy()));
    parameters.put("publishStrategy", desc.getPublicationStrategy().name());
    return new HostParameterContainer(parameters);
  }

  private static List<IHostParameterContainer> prepareInsertParameters(
      List<ScheduledJobEntity> jobs) {
    return StreamSupport.stream(jobs)
        .<IHostParameterContainer>map(job -> {
          // A new injector per job, so each deserialization gets a value built from that job's own
          // key.
          InjectableValues.Std jacksonInjector = new InjectableValues.Std();
          jacksonInjector.addValue(j.class, new j(job.getId()));
          ScheduledJobDescriptorV0 desc
              = ScheduledSerializationHelper.INSTANCE.deserialize(
              job.getDescriptor(), ScheduledJobDescriptorV0.class, jacksonInjector);

          // The filter below removes null results, so a job that can't be mapped is skipped and
          // the rest of the batch goes on.
          if (desc == null) {
            return null;
          }

          return prepareParameters(desc);
        })
        .filter(Objects::nonNull).collect(Collectors.toList());
  }
}
