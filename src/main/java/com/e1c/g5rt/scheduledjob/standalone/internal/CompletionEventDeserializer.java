/*
 * Rebuilds a background job completion event from the flat JSON object written by
 * CompletionEventSerializer. It reuses that class's field-name constants, so both sides look for
 * the same names. Every field is optional, and a missing one becomes null in the event.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobError;
import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.appengine.core.variant.shared.jobs.JobResult;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.eventlog.clientapi.OperationContextId;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.threeten.bp.Duration;

public final class CompletionEventDeserializer extends JsonDeserializer<IBackgroundJobFuture.CompletionEvent> {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final CompletionEventDeserializer INSTANCE =
                                                    new CompletionEventDeserializer();

    private CompletionEventDeserializer() {
        // nothing to do
    }

    /**
     * Type information is not consulted; the same flat object is read as for an untyped value.
     */
    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        return deserialize(p, ctxt);
    }

    @Override
    public IBackgroundJobFuture.CompletionEvent deserialize(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        // The parser must sit on the object's opening brace. Any other position is rejected before
        // anything is consumed.
        if (p.getCurrentToken() != JsonToken.START_OBJECT) {
            throw new IllegalStateException();
        }

        // Reads the whole object into a tree so fields can be looked up by name in any order.
        JsonNode root = p.getCodec().readTree(p);

        // Durations arrive as whole milliseconds, so 1500 becomes a duration of 1.5 seconds.
        Duration executionDuration = (root.get(CompletionEventSerializer.EXECUTION_DURATION) == null) ? null :
                Duration.ofMillis(root.get(CompletionEventSerializer.EXECUTION_DURATION).numberValue().longValue());

        Duration waitedDuration = (root.get(CompletionEventSerializer.WAITED_DURATION) == null) ? null :
                Duration.ofMillis(root.get(CompletionEventSerializer.WAITED_DURATION).numberValue().longValue());

        OperationContextId opid = (root.get(CompletionEventSerializer.OPERATION_CONTEXT_ID) == null) ? null :
                OperationContextId.deserializeFromBase64String(
                        root.get(CompletionEventSerializer.OPERATION_CONTEXT_ID).asText());


        BackgroundJobError backgroundJobError = null;
        // An error exists only when its kind is present; message fields without a kind are
        // ignored. An unknown kind name makes valueOf throw IllegalArgumentException.
        if (root.get(CompletionEventSerializer.ERROR_KIND) != null) {
            BackgroundJobError.Kind backgroundJobErrorKind =
                    BackgroundJobError.Kind.valueOf(root.get(CompletionEventSerializer.ERROR_KIND).asText());

            String errorMessage = (root.get(CompletionEventSerializer.ERROR_MESSAGE) == null) ? null :
                    root.get(CompletionEventSerializer.ERROR_MESSAGE).asText();

            String errorFullMessage = (root.get(CompletionEventSerializer.ERROR_FULL_MESSAGE) == null) ? null :
                    root.get(CompletionEventSerializer.ERROR_FULL_MESSAGE).asText();

            backgroundJobError = new BackgroundJobError(backgroundJobErrorKind, errorMessage, errorFullMessage);
        }

        // The result is stored as a Base64 string of its serialized bytes and is decoded back
        // before being wrapped.
        JobResult result = (root.get(CompletionEventSerializer.RESULT) == null) ? null :
                JobResult.fromSerializedObject(
                        ByteString.copyFromBase64String(root.get(CompletionEventSerializer.RESULT).asText()));

        return new IBackgroundJobFuture.CompletionEvent(result, backgroundJobError, executionDuration, waitedDuration, opid);
    }

}
