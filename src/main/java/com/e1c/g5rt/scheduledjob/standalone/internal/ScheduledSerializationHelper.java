/*
 * Turns objects into ByteString bytes and back through one shared Jackson ObjectMapper, configured
 * once with type information for non-concrete values and with the project's serialization modules.
 * serialize and deserialize use the same mapper, so bytes written by one carry the type tags the
 * other expects. A null input passes through as null in both directions, and mapping failures come
 * back as JobSerializationException.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.scheduledjob.json.ScheduledJobModule;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.jackson.CommonsTypesModule;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.threetenbp.ThreeTenModule;

import java.io.IOException;

public final class ScheduledSerializationHelper {

    /**
     * The one shared instance, which the exporters reach through a static import; the constructor
     * is private, so no other instance can be made.
     */
    public static final ScheduledSerializationHelper INSTANCE = new ScheduledSerializationHelper();

    private final ObjectMapper mapper = new ObjectMapper();

    private ScheduledSerializationHelper() {
        // Values whose declared type is not concrete, and arrays of them, are written as a
        // two-element array holding a type id and the value; reading such bytes needs this same
        // setting.
        mapper.enableDefaultTyping(ObjectMapper.DefaultTyping.NON_CONCRETE_AND_ARRAYS, JsonTypeInfo.As.WRAPPER_ARRAY);
        mapper.registerModule(new CommonsTypesModule());
        mapper.registerModule(new ThreeTenModule());
        mapper.registerModule(new ScheduledJobAdapterModule());
        mapper.registerModule(new ScheduledJobModule());
    }

    /**
     * Serialize given object.
     */
    public ByteString serialize(@Nullable Object value) {
        // A null value gives null bytes rather than a serialized JSON null, which matches the null
        // check in deserialize.
        if (value == null)
            return null;

        try (ByteString.Output output = ByteString.newOutput()) {
            mapper.writeValue(output, value);
            return output.toByteString();

        } catch (IOException ex) {
            throw new JobSerializationException(ex);
        }
    }

    /**
     * Deserialize bytes for given class or null if source value is null.
     */
    public @Nullable <T> T deserialize(@Nullable ByteString bytes, Class<T> clazz) {
        return deserialize(bytes, clazz, null);
    }

    /**
     * Deserialize bytes for given class or null if source value is null.
     */
    public @Nullable <T> T deserialize(@Nullable ByteString bytes, Class<T> clazz,
            @Nullable InjectableValues injectableValues) {
        if (bytes == null)
            return null;

        // An empty Std is used so the reader always gets a non-null set of injectable values.
        if (injectableValues == null)
            injectableValues = new InjectableValues.Std();

        try {
            return mapper.reader(injectableValues).forType(clazz).readValue(bytes.newInput());

        } catch (Exception ex) {
            throw new JobSerializationException(ex);
        }
    }
}
