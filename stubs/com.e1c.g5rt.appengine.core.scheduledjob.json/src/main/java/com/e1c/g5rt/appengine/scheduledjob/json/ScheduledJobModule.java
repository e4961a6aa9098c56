// Stand-in for the host platform's class: the Jackson module of the scheduled-job API values.
package com.e1c.g5rt.appengine.scheduledjob.json;

import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.b;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.o;
import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * Binds the scheduled-job API values that are stored as JSON: the job key (a JSON string), the
 * job result, the mobile start conditions, the older background job and retry forms, and the
 * schedules. Instants, durations and byte strings need the mapper's ThreeTen and common types
 * modules.
 */
public class ScheduledJobModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public ScheduledJobModule() {
        super("ScheduledJobModule");
        setMixInAnnotation(j.class, KeyMixIn.class);
        setMixInAnnotation(k.class, ResultMixIn.class);
        setMixInAnnotation(o.class, MobileConditionsMixIn.class);
        setMixInAnnotation(com.e1c.g5rt.appengine.core.scheduledjob.espi.retry.d.class, RetryMixIn.class);
        setMixInAnnotation(com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b.class, ScheduleMixIn.class);
        addSerializer(b.class, new LegacyBackgroundJobSerializer());
        addDeserializer(b.class, new LegacyBackgroundJobDeserializer());
    }

    private abstract static class KeyMixIn {
        @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
        KeyMixIn(String key) {
        }

        @JsonValue
        abstract String I();
    }

    private abstract static class ResultMixIn {
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        ResultMixIn(@JsonProperty("started-at") Instant startedAt,
                @JsonProperty("completed-at") Instant completedAt,
                @JsonProperty("job") j job,
                @JsonProperty("retry") int retry,
                @JsonProperty("status") ScheduledJobResultStatusDto status,
                @JsonProperty("result") ByteString result,
                @JsonProperty("error") String error,
                @JsonProperty("keep-till") Instant keepTill,
                @JsonProperty("execution-duration") Duration executionDuration,
                @JsonProperty("waited-duration") Duration waitedDuration,
                @JsonProperty("scheduled-for") Instant scheduledFor) {
        }

        @JsonProperty("started-at")
        abstract Instant m();

        @JsonProperty("completed-at")
        abstract Instant K();

        @JsonProperty("job")
        abstract j L();

        @JsonProperty("retry")
        abstract int l();

        @JsonProperty("status")
        abstract ScheduledJobResultStatusDto M();

        @JsonProperty("result")
        abstract ByteString N();

        @JsonProperty("error")
        abstract String O();

        @JsonProperty("keep-till")
        abstract Instant P();

        @JsonProperty("execution-duration")
        abstract Duration Q();

        @JsonProperty("waited-duration")
        abstract Duration R();

        @JsonProperty("scheduled-for")
        abstract Instant J();
    }

    private abstract static class MobileConditionsMixIn {
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        MobileConditionsMixIn(@JsonProperty("requires-charging") boolean requiresCharging,
                @JsonProperty("requires-unmetered-network") boolean requiresUnmeteredNetwork) {
        }

        @JsonProperty("requires-charging")
        abstract boolean isRequiresCharging();

        @JsonProperty("requires-unmetered-network")
        abstract boolean isRequiresUnmeteredNetwork();
    }

    /**
     * Writes the older background job form as {@code {"name": ..., "parameters": [base64, ...]}},
     * with no type id on the parameter list.
     */
    private static final class LegacyBackgroundJobSerializer extends StdSerializer<b> {

        private static final long serialVersionUID = 1L;

        LegacyBackgroundJobSerializer() {
            super(b.class);
        }

        @Override
        public void serialize(b value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            gen.writeStartObject(value);
            writeFields(value, gen, provider);
            gen.writeEndObject();
        }

        @Override
        public void serializeWithType(b value, JsonGenerator gen, SerializerProvider provider,
                TypeSerializer typeSer) throws IOException {
            WritableTypeId typeId = typeSer.writeTypePrefix(gen,
                    typeSer.typeId(value, JsonToken.START_OBJECT));
            writeFields(value, gen, provider);
            typeSer.writeTypeSuffix(gen, typeId);
        }

        private static void writeFields(b value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            gen.writeStringField("name", value.getName());
            gen.writeArrayFieldStart("parameters");
            for (ByteString parameter : value.getParameters()) {
                provider.defaultSerializeValue(parameter, gen);
            }
            gen.writeEndArray();
        }
    }

    private static final class LegacyBackgroundJobDeserializer extends StdDeserializer<b> {

        private static final long serialVersionUID = 1L;

        LegacyBackgroundJobDeserializer() {
            super(b.class);
        }

        @Override
        public b deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            List<ByteString> parameters = new ArrayList<>();
            for (JsonNode parameter : node.path("parameters")) {
                parameters.add(ctxt.readTreeAsValue(parameter, ByteString.class));
            }
            return new b(node.path("name").asText(), parameters);
        }
    }

    private abstract static class RetryMixIn {
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        RetryMixIn(@JsonProperty("max-retries") int maxRetries,
                @JsonProperty("delay") Duration delay) {
        }

        @JsonProperty("max-retries")
        abstract int getMaxRetries();

        @JsonProperty("delay")
        abstract Duration getDelay();
    }

    private abstract static class ScheduleMixIn {
        @JsonCreator(mode = JsonCreator.Mode.PROPERTIES)
        ScheduleMixIn(@JsonProperty("begin") Instant begin,
                @JsonProperty("period") Duration period,
                @JsonProperty("end") Instant end) {
        }

        @JsonProperty("begin")
        abstract Instant getBegin();

        @JsonProperty("period")
        abstract Duration getPeriod();

        @JsonProperty("end")
        abstract Instant getEnd();
    }
}
