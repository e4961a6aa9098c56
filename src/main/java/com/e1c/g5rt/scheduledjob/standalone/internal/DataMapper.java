/*
 * Converts TreeSQL result rows into scheduled job descriptors and result records, deserializing
 * the binary columns through ScheduledSerializationHelper. Descriptor rows come in two layouts,
 * told apart by whether repeatStrategy is null. The null layout gets fixed values for the fields
 * it lacks; the other layout reads every field from the row. The result select list names the
 * columns that the two result mappers read.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.o;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;

import java.util.HashSet;
import java.util.Set;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

public final class DataMapper {

  private DataMapper() {
    // nothing to do
  }

  /**
   * Counters use intValueExact, which throws ArithmeticException for a fraction or a value outside
   * the int range. Unknown status or strategy names make valueOf throw IllegalArgumentException.
   */
  public static ScheduledJobDescriptor descriptorFromRow(ITreeSqlRow row, G5ApplicationId applicationId) {
    // Rows without a repeat strategy use other deserialization types for the job and retry
    // columns. They get fixed values for the repeat strategy, description, schedules, start
    // conditions and keep strategy. Success counter, last execution data and the system flag are
    // not read.
    if (row.getBytesOrNull("repeatStrategy") == null) {
      return ScheduledJobDescriptor.create(
          applicationId,
          new j(row.getString("jobKey")),
          row.getInstant("createdAt"),
          new com.e1c.g5rt.appengine.core.scheduledjob.espi.a(ScheduledSerializationHelper.INSTANCE.deserialize(
              row.getBytes("backgroundJobDescriptor"),
              b.class)),
          e.a(ScheduledSerializationHelper.INSTANCE.deserialize(
              row.getBytes("retryStrategy"),
              d.class)),
          c.aq,
          PublicationStrategyDto.valueOf(row.getString("publishStrategy")),
          "",
          new HashSet<>(),
          o.X
      )
          .withStatus(ScheduledJobStatus.valueOf(row.getString("status")))
          .withFailCounter(row.getNumber("retry").intValueExact())
          .withScheduledFor(row.getInstant("scheduledFor"))
          .withStartedAt(row.getInstantOrNull("startedAt"))
          .withKeepStrategy(a.ae)
          .build();

    } else {
      // A null schedules array yields an empty set, and duplicate entries collapse in the set.
      com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[] schedulesArray = ScheduledSerializationHelper.INSTANCE
          .deserialize(row.getBytes("schedules"), com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[].class);
      Set<com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b> schedules = schedulesArray == null ? new HashSet<>() :
          J8Arrays.stream(schedulesArray).collect(Collectors.toSet());

      // A null isSystem column counts as false.
      Boolean isSystem = row.getBooleanOrNull("isSystem");
      boolean immutableIsSystem = isSystem != null && isSystem;

      // Kept as is when the start conditions column is null.
      o startConditionsOnMobileDevices = o
          .X;

      ByteString serializedValue = row.getBytesOrNull("startConditionsOnMobileDevices");
      if (serializedValue != null) {
        startConditionsOnMobileDevices = ScheduledSerializationHelper.INSTANCE
            .deserialize(serializedValue, o.class);
      }

      // The last execution duration column holds nanoseconds; when it is null the duration stays
      // null.
      return ScheduledJobDescriptor.create(
          applicationId,
          new j(row.getString("jobKey")),
          row.getInstant("createdAt"),
          ScheduledSerializationHelper.INSTANCE.deserialize(
              row.getBytes("backgroundJobDescriptor"),
              com.e1c.g5rt.appengine.scheduledjob.json.c.class).a(),
          ScheduledSerializationHelper.INSTANCE.deserialize(
              row.getBytes("retryStrategy"),
              com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.class).g(),
          ScheduledSerializationHelper.INSTANCE.deserialize(
              row.getBytes("repeatStrategy"),
              com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.class).g(),
          PublicationStrategyDto.valueOf(row.getString("publishStrategy")),
          row.getStringOrNull("description"),
          schedules,
          startConditionsOnMobileDevices
      )
          .withStatus(ScheduledJobStatus.valueOf(row.getString("status")))
          .withFailCounter(row.getNumber("retry").intValueExact())
          .withSuccessCounter(row.getNumber("repeat").intValueExact())
          .withScheduledFor(row.getInstant("scheduledFor"))
          .withStartedAt(row.getInstantOrNull("startedAt"))
          .withKeepStrategy(ScheduledSerializationHelper.INSTANCE
              .deserialize(row.getBytes("resultsKeeping"),
                  com.e1c.g5rt.appengine.scheduledjob.json.keeping.e.class).f())
          .withLastExecutionDuration(row.getNumberOrNull("lastExecutionDuration") == null
              ? null : Duration.ofNanos(row.getNumber("lastExecutionDuration").longValue()))
          .withLastExecutionError(row.getStringOrNull("lastExecutionError"))
          .withOnLastRepeatError(row.getStringOrNull("onLastRepeatError"))
          .setSystem(immutableIsSystem)
          .build();
    }
  }

  /**
   * Keep this list in step with resultFromRow and resultEntityFromRow, since they read each of
   * these columns by name.
   */
  public static SelectList getResultTableSelectList() {
    return SelectList.select(new IExpression[]{QueryConstruct.field("id"),
                             QueryConstruct.field("jobKey"),
                             QueryConstruct.field("startedAt"),
                             QueryConstruct.field("completedAt"),
                             QueryConstruct.field("retry"),
                             QueryConstruct.field("status"),
                             QueryConstruct.field("result"),
                             QueryConstruct.field("error"),
                             QueryConstruct.field("keepTill")});
  }

  /**
   * startedAt, result, error and keepTill may be null. completedAt, jobKey, retry and status are
   * read with the non-null getters.
   */
  public static k resultFromRow(ITreeSqlRow row) {
    j key = new j(row.getString("jobKey"));

    return new k(row.getInstantOrNull("startedAt"),
                                          row.getInstant("completedAt"),
                                          key,
                                          row.getNumber("retry").intValueExact(),
                                          ScheduledJobResultStatusDto.valueOf(row.getString("status")),
                                          row.getBytesOrNull("result"),
                                          row.getStringOrNull("error"),
                                          row.getInstantOrNull("keepTill"));
  }

  /**
   * Pairs the row's numeric id and keepTill with the serialized form of the record built by
   * resultFromRow. The id must fit an int.
   */
  public static ScheduledJobResultEntity resultEntityFromRow(ITreeSqlRow row) {
    k result = resultFromRow(row);
    ByteString serializedResult = ScheduledSerializationHelper.INSTANCE
        .serialize(result);

    int id = row.getNumber("id").intValueExact();
    Instant keepTill = row.getInstantOrNull("keepTill");

    return new ScheduledJobResultEntity(result.L().I(), id,
        serializedResult, keepTill);
  }
}
