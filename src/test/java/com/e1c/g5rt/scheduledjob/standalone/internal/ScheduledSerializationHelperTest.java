/*
 * Round-trips two values through ScheduledSerializationHelper.INSTANCE, serializing and then
 * deserializing to the given class, and expects an equal copy back. The descriptor sets schedules,
 * both repeat settings, results keeping, a description, a RUNNING status and a start time. The
 * saved state wraps such a descriptor together with a fully filled result, so each of these fields
 * has to survive the trip.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobError;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.ScheduledJobResultStatusDto;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.j;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.k;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.keeping.e;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.repeats.d;
import com.e1c.g5rt.appengine.core.scheduledjob.espi.schedules.b;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobDescriptor;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStatus;
import com.e1c.g5rt.scheduledjob.standalone.TestHost;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

class ScheduledSerializationHelperTest {

    /**
     * Carries milliseconds (.678), so the round trips below exercise instants finer than a second.
     */
    private static final Instant NOW = Instant.parse("2026-01-02T03:04:05.678Z");

    private static ScheduledJobDescriptor descriptor() {
        // create takes the application id, the built job and NOW; the with-calls then add a status
        // and a start one second after NOW, so state set after creation is serialized too.
        return ScheduledJobDescriptor.create(new G5ApplicationId(ByteString.copyFromUtf8("app")),
                TestHost.echoJob("job", "payload")
                        .createdAt(NOW)
                        .schedules(Set.of(new b(NOW, Duration.ofMinutes(5), null),
                                new b(NOW, Duration.ofHours(1), NOW.plusSeconds(86400))))
                        .repeatsOnFail(new d(3, Duration.ofSeconds(10)))
                        .repeatsOnSuccess(new d(1, Duration.ofSeconds(2)))
                        .resultsKeeping(new e(Duration.ofDays(2)))
                        .description("a job")
                        .build(), NOW)
                .withStatus(ScheduledJobStatus.RUNNING)
                .withStartedAt(NOW.plusSeconds(1))
                .build();
    }

    @Test
    void descriptorReadsBackEqual() {
        ScheduledJobDescriptor descriptor = descriptor();

        ScheduledJobDescriptor read = ScheduledSerializationHelper.INSTANCE.deserialize(
                ScheduledSerializationHelper.INSTANCE.serialize(descriptor), ScheduledJobDescriptor.class);

        assertEquals(descriptor, read);
        // Equal hash codes are checked as well: equal objects must hash alike, and a copy that did
        // not would be missed by hash-based lookups.
        assertEquals(descriptor.hashCode(), read.hashCode());
    }

    @Test
    void savedStateWithFullResultReadsBackEqual() {
        // All eleven arguments are non-null, so no part of the result can pass the round trip just
        // by being absent.
        k result = new k(NOW, NOW.plusSeconds(3), new j("job"), 2, ScheduledJobResultStatusDto.APPLICATION_ERROR,
                ByteString.copyFromUtf8("bytes"), "failed", NOW.plusSeconds(600), Duration.ofMillis(1500),
                Duration.ofMillis(20), NOW.minusSeconds(1));
        JobSavedState state = new JobSavedState(FailedStorage.RESULT, descriptor(), false, result,
                BackgroundJobError.Kind.EXECUTION);

        JobSavedState read = ScheduledSerializationHelper.INSTANCE.deserialize(
                ScheduledSerializationHelper.INSTANCE.serialize(state), JobSavedState.class);

        assertEquals(state, read);
        // Compared on its own, so the nested result is shown equal whatever JobSavedState.equals
        // looks at.
        assertEquals(result, read.getResult());
    }
}
