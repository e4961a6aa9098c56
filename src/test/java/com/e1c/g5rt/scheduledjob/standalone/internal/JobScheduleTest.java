/*
 * Checks that rescheduling a list of starters moves each one off the instant they shared:
 * afterwards the old instant drains to nothing and the new one drains to both.
 */
package com.e1c.g5rt.scheduledjob.standalone.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appengine.core.backgroundjob.espi.BackgroundJobId;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.bytes.ByteString;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.threeten.bp.Instant;

class JobScheduleTest {

    /**
     * Starters differ only by key under one application id; the other five constructor arguments
     * are null.
     */
    static BackgroundJobStarter starter(String key) {
        return new BackgroundJobStarter(new BackgroundJobId(new G5ApplicationId(ByteString.copyFromUtf8("app")), key),
                null, null, null, null, null);
    }

    @Test
    void reschedulingABatchMovesEveryStarterOutOfItsSharedBucket() {
        JobSchedule schedule = new JobSchedule();
        Instant first = Instant.parse("2026-01-02T03:04:05Z");
        List<BackgroundJobStarter> starters = List.of(starter("a"), starter("b"));
        // Each starter is first scheduled on its own at the same instant, so both sit in one slot
        // before the batch call.
        starters.forEach(starter -> schedule.schedule(first, starter));

        schedule.schedule(first.plusSeconds(10), starters);

        assertTrue(schedule.drain(first).isEmpty());
        assertEquals(2, schedule.drain(first.plusSeconds(10)).size());
    }
}
