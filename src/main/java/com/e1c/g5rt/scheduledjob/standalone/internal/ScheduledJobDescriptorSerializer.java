/*
 * Writes a ScheduledJobDescriptor as one flat JSON object and defines the field names that the
 * three deserializers import. Times are written as epoch milliseconds and status and strategy by
 * name. The results-keeping, repeat and background parts are wrapped in json-package classes
 * before reaching the generator, and optional values are left out when null. The deserializers
 * reverse each step, and the id field that is always written here is what routes them to their
 * deserializeV1 path.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
import com.e1c.g5rt.appengine.scheduledjob.json.keeping.e;
import com.e1c.g5rt.appengine.scheduledjob.json.repeats.d;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public final class ScheduledJobDescriptorSerializer extends JsonSerializer<ScheduledJobDescriptor> {

  public static final String ID = "id";
  public static final String CREATED_AT = "created-at";
  public static final String SCHEDULED_FOR = "scheduled-for";
  public static final String STARTED_AT = "started-at";

  public static final String BACKGROUND_JOB = "background-job";

  /**
   * Repeats on fail are written under the key retry-strategy, which is distinct from the literal
   * retry key read by the id-less paths.
   */
  public static final String REPEAT_FAIL = "retry-strategy";
  public static final String REPEAT_SUCCESS = "repeat-success";

  public static final String PUBLICATION_STRATEGY = "publication-strategy";
  public static final String STATUS = "status";

  public static final String FAIL_COUNTER = "fail-counter";
  public static final String SUCCESS_COUNTER = "success-counter";
  public static final String SCHEDULES = "schedules";
  public static final String DESCRIPTION = "description";
  public static final String RESULT_KEEPING = "results-keeping";
  public static final String IS_SYSTEM = "is-system";
  public static final String LAST_ERROR = "last-error";
  public static final String LAST_DURATION = "last-duration";
  public static final String START_CONDITIONS_ON_MOBILE_DEVICES = "start-conditions-on-mobile-devices";

  public static final ScheduledJobDescriptorSerializer INSTANCE = new ScheduledJobDescriptorSerializer();

  private ScheduledJobDescriptorSerializer() {}

  /**
   * No type id is written, so deserializeWithType on the reading side ignores its type
   * deserializer as well.
   */
  @Override
  public void serializeWithType(
      final ScheduledJobDescriptor value,
      final JsonGenerator gen,
      final SerializerProvider serializers,
      final TypeSerializer typeSer
  ) throws IOException {
    serialize(value, gen, serializers);
  }

  @Override
  public void serialize(
      final ScheduledJobDescriptor value,
      final JsonGenerator gen,
      final SerializerProvider serializers
  ) throws IOException {
    gen.writeStartObject();
    // id is always written, and its presence is what the deserializers test to choose
    // deserializeV1.
    gen.writeStringField(ID, value.getId().I());
    // Times are written as epoch milliseconds, so an Instant 2 seconds after the epoch is written
    // as 2000.
    gen.writeNumberField(CREATED_AT, value.getCreatedAt().toEpochMilli());
    // Null optional values are skipped rather than written as JSON null, and the readers treat a
    // missing key as null.
    if (value.getStartedAt() != null) {
      gen.writeNumberField(STARTED_AT, value.getStartedAt().toEpochMilli());
    }
    gen.writeNumberField(SCHEDULED_FOR, value.getScheduledFor().toEpochMilli());

    if (value.getLastExecutionDuration() != null) {
      gen.writeNumberField(LAST_DURATION, value.getLastExecutionDuration().toMillis());
    }
    if (value.getLastExecutionError() != null) {
      gen.writeStringField(LAST_ERROR, value.getLastExecutionError());
    }

    gen.writeBooleanField(IS_SYSTEM, value.isSystem());
    gen.writeStringField(STATUS, value.getStatus().name());

    // Each domain value is wrapped by the json-package class whose f, g or a method the readers
    // call to unwrap it.
    gen.writeObjectField(RESULT_KEEPING, e.a(value.getResultsKeeping()));
    gen.writeObjectField(REPEAT_FAIL, d.a(value.getRepeatsOnFail()));
    gen.writeObjectField(REPEAT_SUCCESS, d.a(value.getRepeatsOnSuccess()));
    gen.writeObjectField(BACKGROUND_JOB, new c(value.getBackgroundJobDescriptor()));

    gen.writeStringField(PUBLICATION_STRATEGY, value.getPublicationStrategy().name());

    if (value.getDescription() != null) {
      gen.writeStringField(DESCRIPTION, value.getDescription());
    }
    gen.writeNumberField(SUCCESS_COUNTER, value.getSuccessCounter());
    gen.writeNumberField(FAIL_COUNTER, value.getFailCounter());
    // The set is converted to a typed array so the readers can ask the codec for b[] and collect
    // the result back into a set.
    gen.writeObjectField(SCHEDULES, value.getSchedules().toArray(new b[0]));
    // This field is always written. ScheduledJobDescriptorDeserializer falls back to o.X only when
    // the key is missing, and the V1 and V2 readers do not read it.
    gen.writeObjectField(START_CONDITIONS_ON_MOBILE_DEVICES, value.getStartConditionsOnMobileDevices());
    gen.writeEndObject();
  }
}
