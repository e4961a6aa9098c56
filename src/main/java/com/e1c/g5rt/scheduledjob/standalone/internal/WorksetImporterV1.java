/*
 * Loads scheduled jobs from an exported workspace tree into the V1 workset table. doImport walks
 * the tree and turns each job file into an entity keyed by its parent directory name, and write
 * inserts them as one batch in one transaction on a connection made for that call. Each entity is
 * deserialized as a V1 descriptor with an injected value built from its key. Jobs that deserialize
 * to null or are marked system are dropped, and the rest are mapped onto seventeen insert
 * parameters, several of them serialized to bytes first.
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
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
import com.e1c.g5rt.appengine.scheduledjob.json.keeping.e;
import com.e1c.g5rt.appengine.scheduledjob.json.repeats.d;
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
public final class WorksetImporterV1 implements IStorageImporter {
  /**
   * Covers the V1 workset view and the version view, so connections made here can see both.
   */
  private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES = StandaloneDerivativeDependenciesCreator
      .createDerivativeDependencies(new ITableView[]{ScheduledJobWorksetStorageSchemaV1.VIEW, VersionView.VERSION_VIEW});
  /**
   * Each get() creates a new connection, which write closes when it finishes, so close has nothing
   * to release.
   */
  private final Supplier<ITreeSqlConnection> connectionSupplier;

  public WorksetImporterV1(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo, ITreeSqlCache cache) {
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
          // This uses the same V0 file name constant that the exporters use when writing job
          // files, so the tree layout expected here is the one they produce.
          if (file.getFileName().toString().equals(WorksetExporterV0.SCHEDULED_JOB_FILE_NAME)) {
            jobs.add(readJob(file));
          }
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
          // A file that can't be visited is skipped and the walk goes on; an error while reading a
          // matched file propagates as UncheckedIOException.
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // Runs after the whole tree has been read, with every job held in memory, and is called even
    // when no file matched.
    write(jobs);
  }

  public void write(List<ScheduledJobEntity> jobs) {
    try (ITreeSqlConnection connection = connectionSupplier.get()) {
      // The commit comes only after the full batch, so if the batch throws, commit is not reached
      // and the connection is closed by try-with-resources.
      connection.beginTransaction();
      connection.executeDmlBatch(makeInsertStatement(), prepareInsertParameters(jobs));
      connection.commit();
    }
  }

  private static ScheduledJobEntity readJob(Path jobPath) {
    // The key is the name of the job's parent directory, which is the per-job directory the
    // exporter names from the job id.
    String jobKey = jobPath.getParent().getFileName().toString();
    ByteString descriptor = readFromByteString(jobPath);
    return new ScheduledJobEntity(jobKey, descriptor);
  }

  private static IInsertStatement makeInsertStatement() {
    // Seventeen columns, with parameter names identical to the column names and in the same order;
    // each must match a key that prepareParameters puts in its map.
    return QueryConstruct.insert(
        QueryConstruct.into(ScheduledJobWorksetStorageSchemaV1.VIEW.getName()),
        QueryConstruct.columns(new String[]{"jobKey", "createdAt", "scheduledFor",
            "startedAt", "publishStrategy", "status", "retry", "repeat",
            "backgroundJobDescriptor", "retryStrategy", "repeatStrategy",
            "description", "schedules", "resultsKeeping", "lastExecutionDuration",
            "lastExecutionError", "isSystem"
            }),
        QueryConstruct.parameters(new String[]{"jobKey", "createdAt", "scheduledFor",
            "startedAt", "publishStrategy", "status", "retry", "repeat",
            "backgroundJobDescriptor", "retryStrategy", "repeatStrategy",
            "description", "schedules", "resultsKeeping", "lastExecutionDuration",
            "lastExecutionError", "isSystem"})
    );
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
    return new BufferedInputStream(file.getFileSystem().provider().newInputStream(file));
  }

  private static HostParameterContainer prepareParameters(ScheduledJobDescriptorV1 desc) {
    // Sized for the seventeen columns of the insert.
    Map<String, Object> parameters = new HashMap<>(17);
    parameters.put("jobKey", desc.getId().I());
    parameters.put("createdAt", desc.getCreatedAt());
    parameters.put("scheduledFor", desc.getScheduledFor());
    parameters.put("startedAt", desc.getStartedAt());
    // Enum values are stored by name.
    parameters.put("status", desc.getStatus().name());
    parameters.put("publishStrategy", desc.getPublicationStrategy().name());
    // The retry column receives the fail counter and the repeat column receives the success
    // counter.
    parameters.put("retry", desc.getFailCounter());
    parameters.put("repeat", desc.getSuccessCounter());
    // These object-valued fields are serialized with the shared helper, so their columns receive
    // serialized bytes rather than objects.
    parameters.put("backgroundJobDescriptor", ScheduledSerializationHelper.INSTANCE.serialize(new c(desc.getBackgroundJobDescriptor())));
    parameters.put("retryStrategy", ScheduledSerializationHelper.INSTANCE.serialize(d.a(desc.getRepeatsOnFail())));
    parameters.put("repeatStrategy", ScheduledSerializationHelper.INSTANCE.serialize(d.a(desc.getRepeatsOnSuccess())));
    parameters.put("description", desc.getDescription());
    // The schedule list is copied to an array before it is serialized.
    parameters.put("schedules", ScheduledSerializationHelper.INSTANCE.serialize(desc.getSchedules().toArray(new b[0])));
    parameters.put("resultsKeeping", ScheduledSerializationHelper.INSTANCE.serialize(e.a(desc.getResultsKeeping())));
    // Stored as a nanosecond count, so a duration of 1.5 seconds becomes 1500000000; a missing
    // duration stays null.
    parameters.put("lastExecutionDuration", desc.getLastExecutionDuration() == null ? null : desc.getLastExecutionDuration().toNanos());
    parameters.put("lastExecutionError", desc.getLastExecutionError());
    // Always false here, because prepareInsertParameters drops system jobs before calling this
    // method.
    parameters.put("isSystem", desc.isSystem());
    return new HostParameterContainer(parameters);
  }

  private static List<IHostParameterContainer> prepareInsertParameters(List<ScheduledJobEntity> jobs) {
    return StreamSupport.stream(jobs)
        .<IHostParameterContainer>map(job -> {
          // A new injector per job, so each deserialization gets a value built from that job's own
          // key.
          InjectableValues.Std jacksonInjector = new InjectableValues.Std();
          jacksonInjector.addValue(j.class, new j(job.getId()));
          ScheduledJobDescriptorV1 desc
              = ScheduledSerializationHelper.INSTANCE.deserialize(
                  job.getDescriptor(), ScheduledJobDescriptorV1.class, jacksonInjector);

          // Null results are removed by the filter below, so the job is skipped without failing
          // the import.
          if (desc == null) {
            return null;
          }

          // system jobs are not imported
          if (desc.isSystem()) {
            return null;
          }

          return prepareParameters(desc);
        })
        .filter(Objects::nonNull).collect(Collectors.toList());
  }
}
