/*
 * Jackson module that registers a matching serializer and deserializer, each a shared INSTANCE,
 * for five types: ScheduledJobDescriptor, ScheduledJobDescriptorV1, ScheduledJobDescriptorV2,
 * FailedStorage and IBackgroundJobFuture.CompletionEvent. Once the module is registered on an
 * ObjectMapper, those types are written and read only through these custom converters.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.IBackgroundJobFuture;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.fasterxml.jackson.databind.module.SimpleModule;

final class ScheduledJobAdapterModule extends SimpleModule
{
    /**
     * All registrations happen in the constructor, so every new instance carries the five pairs
     * before it is added to a mapper.
     */
    ScheduledJobAdapterModule()
    {
        addSerializer(ScheduledJobDescriptor.class, ScheduledJobDescriptorSerializer.INSTANCE);
        addDeserializer(ScheduledJobDescriptor.class, ScheduledJobDescriptorDeserializer.INSTANCE);

        addSerializer(ScheduledJobDescriptorV1.class, ScheduledJobDescriptorSerializerV1.INSTANCE);
        addDeserializer(ScheduledJobDescriptorV1.class, ScheduledJobDescriptorDeserializerV1.INSTANCE);

        addSerializer(ScheduledJobDescriptorV2.class, ScheduledJobDescriptorSerializerV2.INSTANCE);
        addDeserializer(ScheduledJobDescriptorV2.class, ScheduledJobDescriptorDeserializerV2.INSTANCE);

        addSerializer(FailedStorage.class, FailedStorageSerializer.INSTANCE);
        addDeserializer(FailedStorage.class, FailedStorageDeserializer.INSTANCE);

        addSerializer(IBackgroundJobFuture.CompletionEvent.class, CompletionEventSerializer.INSTANCE);
        addDeserializer(IBackgroundJobFuture.CompletionEvent.class, CompletionEventDeserializer.INSTANCE);
    }
}
