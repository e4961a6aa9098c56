/*
 * Reads a JSON object into a ScheduledJobDescriptorV2, using the same two-way split as
 * ScheduledJobDescriptorDeserializer. deserialize requires an object start, reads the full tree
 * and routes it by whether the id field is present. With an id, deserializeV1 reads the layout
 * that ScheduledJobDescriptorSerializer writes. Without one, deserializeV0 reads the other field
 * set, takes the job id from the context's injectable values and fills the remaining constructor
 * arguments with fixed values. Both paths pass null as the final constructor argument, and no
 * state is kept between calls.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.BACKGROUND_JOB;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.CREATED_AT;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.DESCRIPTION;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.FAIL_COUNTER;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.ID;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.IS_SYSTEM;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.LAST_DURATION;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.LAST_ERROR;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.PUBLICATION_STRATEGY;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.REPEAT_FAIL;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.REPEAT_SUCCESS;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.RESULT_KEEPING;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.SCHEDULED_FOR;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.SCHEDULES;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.STARTED_AT;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.STATUS;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.SUCCESS_COUNTER;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The class has no fields, and INSTANCE together with the private constructor gives one shared
 * object.
 */
public final class ScheduledJobDescriptorDeserializerV2 extends JsonDeserializer<ScheduledJobDescriptorV2> {

  public static final ScheduledJobDescriptorDeserializerV2 INSTANCE = new ScheduledJobDescriptorDeserializerV2();

  private ScheduledJobDescriptorDeserializerV2() {}

  /**
   * This works the same as deserialize, because the serializer writes no type id and so there is
   * none to read.
   */
  @Override
  public Object deserializeWithType(
          final JsonParser p,
          final DeserializationContext ctxt,
          final TypeDeserializer typeDeserializer
  ) throws IOException {
    return deserialize(p, ctxt);
  }

  @Override
  public ScheduledJobDescriptorV2 deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    // Only an object is accepted; anything else throws an IllegalStateException with no message
    // before the tree is read.
    if (p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new IllegalStateException();
    }
    final JsonNode root = p.getCodec().readTree(p);
    // Serializer output always contains id, so it always goes to deserializeV1.
    if (root.get(ID) == null) {
      return deserializeV0(root, p, ctxt);
    } else {
      return deserializeV1(p, root);
    }
  }

  /**
   * On this path, times, the background part and the retry part go through the codec's own
   * deserializers for Instant, b and d rather than being read as epoch-millisecond numbers.
   */
  private static ScheduledJobDescriptorV2 deserializeV0(final JsonNode rootNode, final JsonParser p, final DeserializationContext ctxt) throws IOException {
    // This value must be registered as an injectable under the full class name of j before
    // reading; it is never read from the JSON.
    final j scheduledJobId = (j) ctxt
            .findInjectableValue(j.class.getName(), null, null);
    final b backgroundJobDescriptor = p
            .getCodec()
            .treeToValue(rootNode.get(BACKGROUND_JOB), b.class);
    final Instant createdAt = p
            .getCodec()
            .treeToValue(rootNode.get(CREATED_AT), Instant.class);
    final Instant scheduledFor = p
            .getCodec()
            .treeToValue(rootNode.get(SCHEDULED_FOR), Instant.class);
    final Instant startedAt = p
            .getCodec()
            .treeToValue(rootNode.get(STARTED_AT), Instant.class);
    final d repeatsOnFail = p
            .getCodec()
            .treeToValue(rootNode.get(REPEAT_FAIL), d.class);
    final PublicationStrategyDto publicationStrategy =
            PublicationStrategyDto.valueOf(rootNode.get(PUBLICATION_STRATEGY).asText());
    final ScheduledJobStatus status = ScheduledJobStatus.valueOf(rootNode.get(STATUS).asText());
    // The counter sits under the literal key retry, and asInt gives 0 for a value that is not
    // numeric.
    final int retryCount = rootNode.get("retry").asInt();

    // Compared with the call in deserializeV1, this one fills fixed values. It passes a null
    // application id, c.aq where repeatOnSuccess goes, retryCount where the fail counter goes, 0
    // successes, an empty description and an empty schedule set. It also passes keeping.a.ae where
    // results keeping goes, a system flag of false, and null for last error, last duration and the
    // final argument.
    return new ScheduledJobDescriptorV2(
            scheduledJobId,
            null,
            createdAt,
            scheduledFor,
            startedAt,
            new a(backgroundJobDescriptor),
            e.a(repeatsOnFail),
            c.aq,
            publicationStrategy,
            status,
            retryCount,
            0,
            "",
            new HashSet<>(),
            com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.a.ae,
            false,
            null,
            null,
            null
    );
  }

  /**
   * Reads the serializer's layout, converting each field with the inverse of the call that wrote
   * it.
   */
  private static ScheduledJobDescriptorV2 deserializeV1(JsonParser p, JsonNode rootNode) throws IOException {
    final String id = rootNode.get(ID).asText();
    // The time is stored as epoch milliseconds, so 1500 becomes an Instant 1.5 seconds after the
    // epoch. A missing created-at or scheduled-for makes asLong throw NullPointerException.
    final Instant createdAt = Instant.ofEpochMilli(rootNode.get(CREATED_AT).asLong());

    final Instant startedAt;
    // The serializer omits started-at, last-duration, last-error and description when they are
    // null, so a missing key maps back to null.
    if (rootNode.get(STARTED_AT) == null) {
      startedAt = null;
    } else {
      startedAt = Instant.ofEpochMilli(rootNode.get(STARTED_AT).asLong());
    }

    final Instant scheduledFor = Instant.ofEpochMilli(rootNode.get(SCHEDULED_FOR).asLong());
    final Duration lastDuration;
    if (rootNode.get(LAST_DURATION) == null) {
      lastDuration = null;
    } else {
      // The duration is stored in milliseconds, so 3000 becomes a Duration of 3 seconds.
      lastDuration = Duration.ofMillis(rootNode.get(LAST_DURATION).asLong());
    }

    final String lastError;
    if (rootNode.get(LAST_ERROR) == null) {
      lastError = null;
    } else {
      lastError = rootNode.get(LAST_ERROR).asText();
    }

    final String description;
    if (rootNode.get(DESCRIPTION) == null) {
      description = null;
    } else {
      description = rootNode.get(DESCRIPTION).asText();
    }

    // These fields are required: if is-system, status or strategy is missing, get returns null and
    // the chained call throws. A name with no matching constant makes valueOf throw.
    final boolean isSystem = rootNode.get(IS_SYSTEM).asBoolean();
    final ScheduledJobStatus status = ScheduledJobStatus.valueOf(rootNode.get(STATUS).asText());
    final PublicationStrategyDto publicationStrategy =
            PublicationStrategyDto.valueOf(rootNode.get(PUBLICATION_STRATEGY).asText());

    // Each part is read as the json-package class the serializer writes and then unwrapped by f, g
    // or a into the value the constructor takes.
    final com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e resultKeeping = p
            .getCodec()
            .treeToValue(rootNode.get(RESULT_KEEPING), com.e1c.g5rt.appengine.scheduledjob.json.keeping.e.class).f();

    final com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeatOnSuccess = p
            .getCodec()
            .treeToValue(rootNode.get(REPEAT_SUCCESS), com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.class).g();

    final com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d repeatOnFail = p
            .getCodec()
            .treeToValue(rootNode.get(REPEAT_FAIL), com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.class).g();

    final a backgroundJobDescriptor = p
            .getCodec()
            .treeToValue(rootNode.get(BACKGROUND_JOB), com.e1c.g5rt.appengine.scheduledjob.json.c.class).a();

    // asInt yields 0 for a value that is not numeric.
    final int successCounter = rootNode.get(SUCCESS_COUNTER).asInt();
    final int failCounter = rootNode.get(FAIL_COUNTER).asInt();

    // The array becomes a HashSet, so equal schedules collapse into one.
    final com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[] schedules = p
            .getCodec()
            .treeToValue(rootNode.get(SCHEDULES), com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[].class);

    // No application id is stored in the JSON, so a fixed one built from a constant string is
    // passed. The last argument is null, as in deserializeV0.
    return new ScheduledJobDescriptorV2(
            new j(id),
            new G5ApplicationId(ByteString.copyFromUtf8("s")),
            createdAt,
            scheduledFor,
            startedAt,
            backgroundJobDescriptor,
            repeatOnFail,
            repeatOnSuccess,
            publicationStrategy,
            status,
            failCounter,
            successCounter,
            description,
            new HashSet<>(Arrays.asList(schedules)),
            resultKeeping,
            isSystem,
            lastError,
            lastDuration,
            null
    );
  }
}
