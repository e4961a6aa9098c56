/*
 * Reads the id-bearing JSON layout written by ScheduledJobDescriptorSerializer into a
 * ScheduledJobDescriptorV1. deserialize checks for an object start, reads the whole object as a
 * tree and hands it to deserializeV1. deserializeV1 converts each field with the inverse of its
 * write call and passes everything to the ScheduledJobDescriptorV1 constructor. Unlike
 * ScheduledJobDescriptorDeserializer, it has no branch for objects without an id, and it keeps no
 * state between calls.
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
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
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
public final class ScheduledJobDescriptorDeserializerV1 extends JsonDeserializer<ScheduledJobDescriptorV1> {

  public static final ScheduledJobDescriptorDeserializerV1 INSTANCE = new ScheduledJobDescriptorDeserializerV1();

  private ScheduledJobDescriptorDeserializerV1() {}

  /**
   * The type deserializer is ignored, matching the serializer's serializeWithType, which writes no
   * type id.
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
  public ScheduledJobDescriptorV1 deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
    // Anything but an object is rejected with an IllegalStateException carrying no message, before
    // readTree consumes any tokens.
    if (p.getCurrentToken() != JsonToken.START_OBJECT) {
      throw new IllegalStateException();
    }
    final JsonNode root = p.getCodec().readTree(p);
    return deserializeV1(p, root);
  }

  /**
   * id, created-at, scheduled-for, is-system, status, publication-strategy and both counters are
   * required. If one is missing, get returns null and the next chained call throws
   * NullPointerException.
   */
  private static ScheduledJobDescriptorV1 deserializeV1(JsonParser p, JsonNode rootNode) throws IOException {
    final String id = rootNode.get(ID).asText();
    // The time is stored as epoch milliseconds, so 60000 becomes an Instant one minute after the
    // epoch.
    final Instant createdAt = Instant.ofEpochMilli(rootNode.get(CREATED_AT).asLong());

    final Instant startedAt;
    // The serializer leaves optional fields out when they are null, so a missing key is read back
    // as null, never as 0.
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
      // The duration is stored in milliseconds, so 1500 becomes a Duration of 1.5 seconds.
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
    // Status and strategy are written with name() and looked up with valueOf; a name with no
    // matching constant makes valueOf throw.
    final ScheduledJobStatus status = ScheduledJobStatus.valueOf(rootNode.get(STATUS).asText());
    final PublicationStrategyDto publicationStrategy =
            PublicationStrategyDto.valueOf(rootNode.get(PUBLICATION_STRATEGY).asText());

    // Nested parts are read as the same json-package classes the serializer writes and are
    // unwrapped by f, g or a. Both repeat fields share one class but are read from their own keys.
    final e resultKeeping = p
            .getCodec()
            .treeToValue(rootNode.get(RESULT_KEEPING), com.e1c.g5rt.appengine.scheduledjob.json.keeping.e.class).f();

    final d repeatOnSuccess = p
            .getCodec()
            .treeToValue(rootNode.get(REPEAT_SUCCESS), com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.class).g();

    final d repeatOnFail = p
            .getCodec()
            .treeToValue(rootNode.get(REPEAT_FAIL), com.e1c.g5rt.appengine.scheduledjob.json.repeats.d.class).g();

    final a backgroundJobDescriptor = p
            .getCodec()
            .treeToValue(rootNode.get(BACKGROUND_JOB), c.class).a();

    // asInt yields 0 for a value that is not numeric.
    final int successCounter = rootNode.get(SUCCESS_COUNTER).asInt();
    final int failCounter = rootNode.get(FAIL_COUNTER).asInt();

    // The array is copied into a HashSet below, so equal schedules collapse into one.
    final b[] schedules = p
            .getCodec()
            .treeToValue(rootNode.get(SCHEDULES), b[].class);

    // The JSON holds no application id, so a fixed one built from a constant string is supplied.
    // The fail counter is passed before the success counter.
    return new ScheduledJobDescriptorV1(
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
            lastDuration
    );
  }
}
