/*
 * Writes a FailedStorage as an object with one field holding the constant name, for example
 * {"storage":"WORKSET"}, through a shared stateless INSTANCE.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;

public final class FailedStorageSerializer extends JsonSerializer<FailedStorage> {
	public static final FailedStorageSerializer INSTANCE = new FailedStorageSerializer();

	/**
	 * Shared with FailedStorageDeserializer, so both sides use the same field name.
	 */
	static final String FIELD = "storage";

	private FailedStorageSerializer() {
	}

	@Override
	public void serializeWithType(FailedStorage value,
		JsonGenerator gen,
		SerializerProvider serializers,
		TypeSerializer type) throws IOException {
		// Ignores the type serializer, so no type id is written.
		serialize(value, gen, serializers);
	}

	@Override
	public void serialize(FailedStorage value,
		JsonGenerator gen,
		SerializerProvider serializers) throws IOException {
		gen.writeStartObject();
		gen.writeStringField(FIELD, value.name());
		gen.writeEndObject();
	}
}
