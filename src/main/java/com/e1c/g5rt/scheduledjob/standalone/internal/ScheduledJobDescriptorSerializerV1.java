/*
 * Writes a ScheduledJobDescriptorV1 as one flat JSON object through Jackson's streaming generator.
 * Instants and durations become epoch-millisecond numbers, and status and publication strategy
 * become enum names. One stateless shared instance is exposed, and both Jackson entry points lead
 * into serialize. serialize emits fields in a fixed order and leaves out started-at,
 * last-duration, last-error and description when their getters return null. Nested settings, the
 * background job and the schedules are handed back to the generator as objects for Jackson to
 * serialize.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.scheduledjob.json.c;
import com.e1c.g5rt.appengine.scheduledjob.json.keeping.e;
import com.e1c.g5rt.appengine.scheduledjob.json.repeats.d;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public final class ScheduledJobDescriptorSerializerV1 extends JsonSerializer<ScheduledJobDescriptorV1> {

    /**
     * These are the JSON keys of the written object. created-at, scheduled-for, started-at,
     * background-job, retry-strategy, publication-strategy and status are also the property names
     * ScheduledJobDescriptorV0 binds, so editing a string changes the stored format.
     */
    public static final String ID = "id";
    public static final String CREATED_AT = "created-at";
    public static final String SCHEDULED_FOR = "scheduled-for";
    public static final String STARTED_AT = "started-at";
    public static final String BACKGROUND_JOB = "background-job";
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

    /**
     * The class has no fields, so this single instance carries no state between calls and can be
     * registered once.
     */
    public static final ScheduledJobDescriptorSerializerV1 INSTANCE =
            new ScheduledJobDescriptorSerializerV1();

    private ScheduledJobDescriptorSerializerV1() {
    }

    @Override
    public void serializeWithType(ScheduledJobDescriptorV1 value, JsonGenerator gen,
            SerializerProvider serializers, TypeSerializer typeSerializer) throws IOException {
        // The type serializer is ignored, so no type id is added and the output is identical to
        // serialize.
        serialize(value, gen, serializers);
    }

    @Override
    public void serialize(ScheduledJobDescriptorV1 value, JsonGenerator gen,
            SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        // id, createdAt, scheduledFor, status, publicationStrategy and schedules are dereferenced
        // without a null guard. A null in any of them throws NullPointerException after part of
        // the object has been written.
        gen.writeStringField(ID, value.getId().I());
        // Instants are written as epoch milliseconds, so an instant 1.5 seconds after the epoch is
        // written as 1500.
        gen.writeNumberField(CREATED_AT, value.getCreatedAt().toEpochMilli());
        if (value.getStartedAt() != null) {
            gen.writeNumberField(STARTED_AT, value.getStartedAt().toEpochMilli());
        }
        gen.writeNumberField(SCHEDULED_FOR, value.getScheduledFor().toEpochMilli());
        if (value.getLastExecutionDuration() != null) {
            // A duration of two minutes is written as 120000.
            gen.writeNumberField(LAST_DURATION, value.getLastExecutionDuration().toMillis());
        }
        if (value.getLastExecutionError() != null) {
            gen.writeStringField(LAST_ERROR, value.getLastExecutionError());
        }
        gen.writeBooleanField(IS_SYSTEM, value.isSystem());
        // name() is stored, so renaming a ScheduledJobStatus constant changes the JSON.
        gen.writeStringField(STATUS, value.getStatus().name());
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
        // The set is turned into an array so Jackson writes a JSON array. Element order follows
        // the set's iteration order, which for the HashSet held by ScheduledJobDescriptorV1 is not
        // insertion order.
        gen.writeObjectField(SCHEDULES, value.getSchedules().toArray(new b[0]));
        gen.writeEndObject();
    }
}
