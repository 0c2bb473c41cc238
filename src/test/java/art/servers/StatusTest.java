/*
 * Checks the status controller's heartbeat on the application device. Each beat raises the last
 * update time, fills the status figures, sets alarms from the thresholds and stores the
 * application. An alarm field holds the time it became active and 0 while inactive, so the tests
 * check both whether an alarm is on and since when.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationAlarms;
import art.library.model.devices.application.ApplicationStatus;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * test.json sets the thread warning threshold at 1 and the error one out of reach.
 */
class StatusTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void eachHeartbeatFillsTheFiguresSetsTheAlarmsAndStoresTheApplication() throws Exception {
        Application application = Shared.controllerStatus.getApplication();
        long before = application.getLastTimestampUpdate();
        // Waiting for a later update time ensures that a full heartbeat ran after the test began.
        assertTrue(TestServer.waitFor(5000, () -> application.getLastTimestampUpdate() > before));
        ApplicationStatus status = application.getDeviceStatus();
        assertTrue(status.memory.heapMemoryUsage_used > 0);
        assertTrue(status.thread.threadCount > 0);
        assertTrue(status.runtime.upTime > 0);
        assertTrue(status.system.availableProcessors > 0);
        // The active warning holds a positive start time, and the inactive alarms stay at 0.
        assertTrue(application.getDeviceAlarms().alarm_threads_warning > 0);
        assertEquals(0, application.getDeviceAlarms().alarm_threads_error);
        assertEquals(0, application.getDeviceAlarms().alarm_memory_warning);

        // getApplication(before) finds the one application updated after that time. Nothing is
        // updated after Long.MAX_VALUE, so that array is empty.
        assertEquals(1, Shared.model.getApplication(before).length);
        assertEquals(0, Shared.model.getApplication(Long.MAX_VALUE).length);
        // The two-argument form reads a range of stored states, which holds at least one here.
        assertTrue(Shared.model.getApplication(before - 1, System.currentTimeMillis() + 1).length >= 1);
        // The timeless table keeps a single row for the application, not one per beat.
        assertEquals(1, TestServer.count("test_timeless", "SELECT COUNT(*) FROM devices WHERE identifier = 'test'"));
        // Looking up the service name TEST returns the application whose identifier is test.
        assertEquals("test", Shared.model.getApplicationService("TEST").getIdentifier());
    }

    @Test
    void anActiveAlarmKeepsItsStartAndAnErrorClearsItsWarning() throws Exception {
        Application application = Shared.controllerStatus.getApplication();
        ApplicationAlarms alarms = application.getDeviceAlarms();
        assertTrue(TestServer.waitFor(5000, () -> alarms.alarm_threads_warning > 0));
        long since = alarms.alarm_threads_warning;
        long before = application.getLastTimestampUpdate();
        assertTrue(TestServer.waitFor(5000, () -> application.getLastTimestampUpdate() > before));
        // A warning that stays on keeps its first start time across beats.
        assertEquals(since, application.getDeviceAlarms().alarm_threads_warning);

        // Lowering the error threshold to 1 raises the error alarm, and while the error is on, the
        // warning is cleared to 0.
        application.getDeviceInformation().threshold_threads_error = 1;
        try {
            assertTrue(TestServer.waitFor(5000, () -> application.getDeviceAlarms().alarm_threads_error > 0 && application.getDeviceAlarms().alarm_threads_warning == 0));
        } finally {
            // Restores the out-of-reach threshold even if the wait fails, so the alarms go back
            // for the next check.
            application.getDeviceInformation().threshold_threads_error = 100000;
        }
        // Once the error clears, the warning comes back with a new start time later than the first
        // one.
        assertTrue(TestServer.waitFor(5000, () -> application.getDeviceAlarms().alarm_threads_error == 0 && application.getDeviceAlarms().alarm_threads_warning > since));
    }
}
