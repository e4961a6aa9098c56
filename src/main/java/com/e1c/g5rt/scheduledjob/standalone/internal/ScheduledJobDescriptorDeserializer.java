/*
 * Turns a JSON object back into a ScheduledJobDescriptor, reversing
 * ScheduledJobDescriptorSerializer, whose field-name constants it imports. deserialize checks that
 * the parser sits on an object start, reads the whole object into a tree, and picks one of two
 * readers. Objects with an id field go to deserializeV1, which reads epoch-millisecond numbers and
 * the same json-package classes the serializer writes. Objects without an id go to deserializeV0,
 * which reads a different field set through the codec and takes the job id from the context's
 * injectable values. Both readers end in ScheduledJobDescriptor.create and a builder chain, and no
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
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.START_CONDITIONS_ON_MOBILE_DEVICES;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.STATUS;
import static com.e1c.g5rt.scheduledjob.standalone.internal.ScheduledJobDescriptorSerializer.SUCCESS_COUNTER;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.PublicationStrategyDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.a;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.o;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.c;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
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
public final class ScheduledJobDescriptorDeserializer extends JsonDeserializer<ScheduledJobDescriptor> {

  public static final ScheduledJobDescriptorDeserializer INSTANCE = new ScheduledJobDescriptorDeserializer();

  private ScheduledJobDescriptorDeserializer() {}

  /**
   * The type deserializer is not consulted. serializeWithType in ScheduledJobDescriptorSerializer
   * writes the plain object with no type id, so reading it the untyped way keeps both sides
   * matched.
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
  public ScheduledJobDescriptor deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    // readTree would also accept a scalar or an array. This check limits input to an object and
    // otherwise throws an IllegalStateException with no message, before any token is consumed.
    if (p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new IllegalStateException();
    }
    // Reading the full tree first lets the test below find the id field wherever it sits in the
    // object, and it leaves the parser on the closing brace.
    final JsonNode root = p.getCodec().readTree(p);
    // The serializer always writes id, so its own output always takes deserializeV1; only objects
    // lacking id reach deserializeV0.
    if (root.get(ID) == null) {
      return deserializeV0(root, p, ctxt);
    } else {
      return deserializeV1(p, root);
    }
  }

  /**
   * Reads the id-less layout. The job id comes from outside the JSON, and times, the background
   * part and the retry part are converted by whatever deserializers the codec has for Instant, b
   * and d. Fields this layout lacks get fixed values in the create call.
   */
  private static ScheduledJobDescriptor deserializeV0(final JsonNode rootNode, final JsonParser p, final DeserializationContext ctxt) throws IOException {
    // This value must be registered as an injectable under the full class name of j before
    // reading; the JSON is never consulted for it.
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
    // Strategy and status are stored by the names that name() writes, and valueOf turns each name
    // back. A name with no matching constant makes valueOf throw, and a missing field makes get
    // return null so that asText fails.
    final PublicationStrategyDto publicationStrategy =
        PublicationStrategyDto.valueOf(rootNode.get(PUBLICATION_STRATEGY).asText());
    final ScheduledJobStatus status = ScheduledJobStatus.valueOf(rootNode.get(STATUS).asText());
    // This layout keeps its counter under the literal key retry rather than a constant. asInt
    // gives 0 for a value that is not numeric, and the count reaches withFailCounter.
    final int retryCount = rootNode.get("retry").asInt();

    // When the key is absent, the constant o.X is used and the codec is not called.
    final o onMobile = rootNode.get(START_CONDITIONS_ON_MOBILE_DEVICES) == null
        ? o.X
        : p.getCodec()
        .treeToValue(rootNode.get(START_CONDITIONS_ON_MOBILE_DEVICES), o.class);

    // Fields this layout does not carry get fixed values: no application id, an empty description,
    // an empty schedule set, c.aq in the slot that deserializeV1 fills with repeatOnSuccess, and a
    // system flag of false. The retry value is passed through e.a.
    return ScheduledJobDescriptor
        .create(
            null,
            scheduledJobId,
            createdAt,
            new a(backgroundJobDescriptor),
            e.a(repeatsOnFail),
            c.aq,
            publicationStrategy,
            "",
            new HashSet<>(),
            onMobile
        )
        .withStartedAt(startedAt)
        .withScheduledFor(scheduledFor)
        .setSystem(false)
        .withStatus(status)
        .withFailCounter(retryCount)
        .build();
  }

  /**
   * Reads the id-bearing layout that ScheduledJobDescriptorSerializer.serialize writes, turning
   * each field back with the inverse of the call that wrote it.
   */
  private static ScheduledJobDescriptor deserializeV1(JsonParser p, JsonNode rootNode) throws IOException {
    final String id = rootNode.get(ID).asText();
    // Times are stored as epoch milliseconds, so 1500 becomes an Instant 1.5 seconds after the
    // epoch. created-at and scheduled-for are required: if one is missing, get returns null and
    // asLong throws NullPointerException.
    final Instant createdAt = Instant.ofEpochMilli(rootNode.get(CREATED_AT).asLong());
    final Instant startedAt;
    // started-at, last-duration, last-error and description are optional because the serializer
    // skips them when null. A missing key is read back as null, not as 0 or an empty string.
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
      // The duration is stored in milliseconds, so 2500 becomes a Duration of 2.5 seconds.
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
    final boolean isSystem = rootNode.get(IS_SYSTEM).asBoolean();
    final ScheduledJobStatus status = ScheduledJobStatus.valueOf(rootNode.get(STATUS).asText());
    final PublicationStrategyDto publicationStrategy =
        PublicationStrategyDto.valueOf(rootNode.get(PUBLICATION_STRATEGY).asText());

    // Each nested part is read as the json-package class the serializer wrote for it and then
    // unwrapped by a no-argument call. Results keeping uses f, both repeat fields use g, and the
    // background job uses a.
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

    final int successCounter = rootNode.get(SUCCESS_COUNTER).asInt();
    final int failCounter = rootNode.get(FAIL_COUNTER).asInt();

    // The schedules array is read as an array type and copied into a HashSet, so schedules that
    // are equal to each other collapse into one.
    final com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[] schedules = p
        .getCodec()
        .treeToValue(rootNode.get(SCHEDULES), com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b[].class);

    final o onMobile = rootNode.get(START_CONDITIONS_ON_MOBILE_DEVICES) == null
        ? o.X
        : p.getCodec()
        .treeToValue(rootNode.get(START_CONDITIONS_ON_MOBILE_DEVICES), o.class);

    // The JSON carries no application id, so a fixed one built from a constant string is passed
    // here.
    return ScheduledJobDescriptor
        .create(
            new G5ApplicationId(ByteString.copyFromUtf8("ignored")),
            new j(id),
            createdAt,
            backgroundJobDescriptor,
            repeatOnFail,
            repeatOnSuccess,
            publicationStrategy,
            description,
            new HashSet<>(Arrays.asList(schedules)),
            onMobile
        )
        .withScheduledFor(scheduledFor)
        .withLastExecutionError(lastError)
        .withLastExecutionDuration(lastDuration)
        .withSuccessCounter(successCounter)
        .withFailCounter(failCounter)
        .withKeepStrategy(resultKeeping)
        .withStartedAt(startedAt)
        .withStatus(status)
        .setSystem(isSystem)
        .build();
  }
}
