/*
 * Writes a background job completion event as one flat JSON object, using the public constants
 * here as field names. CompletionEventDeserializer reads the object back with the same constants.
 * Each field is written only when its value is non-null, so on the reading side an absent field
 * means null.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public final class CompletionEventSerializer extends JsonSerializer<IBackgroundJobFuture.CompletionEvent> {

    public static final CompletionEventSerializer INSTANCE = new CompletionEventSerializer();

    /**
     * These names are shared with the deserializer, so changing one here changes what the reader
     * looks for as well.
     */
    public static final String EXECUTION_DURATION = "ExecutionDuration";

    public static final String WAITED_DURATION = "WaitedDuration";

    public static final String OPERATION_CONTEXT_ID = "OperationContextId";

    public static final String ERROR_KIND = "ErrorKind";

    public static final String ERROR_MESSAGE = "ErrorMessage";

    public static final String ERROR_FULL_MESSAGE = "ErrorFullMessage";

    public static final String RESULT = "Result";

    private CompletionEventSerializer() {
        // nothing to do
    }

    /**
     * Ignores the type serializer and writes the same untyped object, which matches how the
     * deserializer reads it.
     */
    @Override
    public void serializeWithType(IBackgroundJobFuture.CompletionEvent value, JsonGenerator gen,
            SerializerProvider serializers, TypeSerializer typeSer) throws IOException {
        serialize(value, gen, serializers);
    }

    @Override
    public void serialize(IBackgroundJobFuture.CompletionEvent completionEvent, JsonGenerator jsonGenerator,
            SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeStartObject();

        // Durations are cut to whole milliseconds, so 1.9 ms is written as 1 and reads back as 1
        // ms.
        if (completionEvent.getExecutionDuration() != null) {
            jsonGenerator.writeNumberField(EXECUTION_DURATION,
                    completionEvent.getExecutionDuration().toMillis());
        }

        if (completionEvent.getWaitedDuration() != null) {
            jsonGenerator.writeNumberField(WAITED_DURATION,
                    completionEvent.getWaitedDuration().toMillis());
        }

        if (completionEvent.getOperationContextId() != null) {
            jsonGenerator.writeStringField(OPERATION_CONTEXT_ID,
                    completionEvent.getOperationContextId().serializeToBase64String());
        }

        // Message and full message are written only under an error, because the reader rebuilds
        // them only when ErrorKind is present.
        if (completionEvent.getError() != null) {
            jsonGenerator.writeStringField(ERROR_KIND, completionEvent.getError().getKind().name());

            if (completionEvent.getError().getMessage() != null) {
                jsonGenerator.writeStringField(ERROR_MESSAGE, completionEvent.getError().getMessage());
            }

            if (completionEvent.getError().getFullMessage() != null) {
                jsonGenerator.writeStringField(ERROR_FULL_MESSAGE, completionEvent.getError().getFullMessage());
            }
        }

        // Only a result already held as a ByteString is written, as Base64. Any other result form
        // is omitted and reads back as null.
        if (completionEvent.getResult() != null && completionEvent.getResult().isSerializedByteString()) {
            jsonGenerator.writeStringField(RESULT,
                    ((ByteString)completionEvent.getResult().result()).toBase64String());
        }

        jsonGenerator.writeEndObject();
    }
}
