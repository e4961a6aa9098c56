/*
 * Reads a FailedStorage from the one-field object that FailedStorageSerializer writes, such as
 * {"storage":"RESULT"}, through a shared stateless INSTANCE.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

public final class FailedStorageDeserializer extends JsonDeserializer<FailedStorage> {
	public static final FailedStorageDeserializer INSTANCE = new FailedStorageDeserializer();

	private FailedStorageDeserializer() {
	}

	@Override
	public Object deserializeWithType(
		JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
		// Type information is ignored, matching the serializer, which writes no type id.
		return deserialize(p, ctxt);
	}

	@Override
	public FailedStorage deserialize(
		JsonParser p, DeserializationContext ctxt) throws IOException {
		// Accepts only an object. Any other current token, such as a bare string, throws
		// IllegalStateException.
		if (p.getCurrentToken() != JsonToken.START_OBJECT) {
			throw new IllegalStateException();
		}

		JsonNode node = p.getCodec().readTree(p);
		// A missing field gives a null node and a NullPointerException, and an unknown name makes
		// valueOf throw IllegalArgumentException.
		return FailedStorage.valueOf(node.get(FailedStorageSerializer.FIELD).asText());
	}
}
