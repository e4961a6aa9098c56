// Stand-in for the host platform's class: the Jackson module of the platform's common value types.
package com.e1c.g5rt.utils.jackson;

import com.e1c.g5rt.bytes.ByteString;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;

/**
 * Writes a {@link ByteString} as a JSON base64 string (the mapper's base64 variant) and reads it
 * back from such a string or from embedded binary data.
 */
public class CommonsTypesModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public CommonsTypesModule() {
        super("CommonsTypesModule");
        addSerializer(ByteString.class, new ByteStringSerializer());
        addDeserializer(ByteString.class, new ByteStringDeserializer());
    }

    private static final class ByteStringSerializer extends StdScalarSerializer<ByteString> {

        private static final long serialVersionUID = 1L;

        ByteStringSerializer() {
            super(ByteString.class);
        }

        @Override
        public void serialize(ByteString value, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            byte[] bytes = value.toByteArray();
            gen.writeBinary(provider.getConfig().getBase64Variant(), bytes, 0, bytes.length);
        }
    }

    private static final class ByteStringDeserializer extends StdScalarDeserializer<ByteString> {

        private static final long serialVersionUID = 1L;

        ByteStringDeserializer() {
            super(ByteString.class);
        }

        @Override
        public ByteString deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            if (p.hasToken(JsonToken.VALUE_STRING) || p.hasToken(JsonToken.VALUE_EMBEDDED_OBJECT)) {
                return ByteString.copyFrom(p.getBinaryValue(ctxt.getBase64Variant()));
            }
            return (ByteString) ctxt.handleUnexpectedToken(ByteString.class, p);
        }
    }
}
