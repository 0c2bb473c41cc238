/*
 * Exercises the model's device history. Each update of a device is stored with a timestamp, and
 * the states are read back by range, by instant and by next state after an instant. The file also
 * checks that a monthly partition is created on demand in the historical database, and that status
 * timestamps only move forward unless the update is forced.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.Device;
import art.library.model.devices.application.Application;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HistoryTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Keeps only the names, so a whole sequence of stored states can be compared in one assertion.
     */
    private static List<String> names(Device[] devices) {
        return Arrays.stream(devices).map(device -> device.information.name).toList();
    }

    /**
     * Builds a fresh Application with the given name and information timestamp. The four updates
     * below use four different updateDevice overloads, so every form gets a state stored.
     */
    private static Application renamed(String identifier, String name, long timestamp) {
        Application device = TestServer.application(identifier, 101, "History");
        device.information.name = name;
        device.setLastTimestampInformationUpdate(timestamp);
        return device;
    }

    @Test
    void historyKeepsEachStoredState() throws Exception {
        Model model = Shared.model;
        // Ten seconds in the past, so the four states, one second apart, all lie before now.
        long t1 = System.currentTimeMillis() - 10000;
        model.updateDevice(renamed("history-1", "First", 0), t1);
        model.updateDevice(renamed("history-1", "Second", t1 + 1000));
        assertTrue(model.updateDevice(model.getDevice("history-1"), renamed("history-1", "Third", t1 + 2000)));
        model.updateDevice(new Device[] {renamed("history-1", "Fourth", t1 + 3000)});

        assertEquals("Fourth", model.getDevice("history-1").information.name);
        // The range ending at t1 + 3001 takes in Fourth, stored at t1 + 3000. The range ending at
        // exactly t1 + 3000 leaves it out. Starting at t1 + 1500, the second range still begins
        // with Second, the state in force at that moment.
        assertEquals(List.of("First", "Second", "Third", "Fourth"), names(model.getDevices("history-1", t1, t1 + 3001)));
        assertEquals(List.of("Second", "Third"), names(model.getDevices("history-1", t1 + 1500, t1 + 3000)));
        // getDevicesWhen gives the state in force at the instant, here Second from t1 + 1000.
        // getDevicesNext gives the first state stored after it, Third at t1 + 2000.
        assertEquals(List.of("Second"), names(model.getDevicesWhen("history-1", t1 + 1500)));
        assertEquals(List.of("Third"), names(model.getDevicesNext("history-1", t1 + 1500)));
        // With a null identifier the next-state query is not limited to one device. The state in
        // force at the instant is still left out.
        assertTrue(names(model.getDevicesNext(null, t1 + 1500)).contains("Third"));
        assertFalse(names(model.getDevicesNext(null, t1 + 1500)).contains("Second"));
        assertEquals("Fourth", model.getDeviceExternal("history-1").information.name);
        assertTrue(names(model.getDevicesExternal(Application.class.getName())).contains("Fourth"));
    }

    @Test
    void aMissingMonthlyPartitionIsCreatedTunedAndTheRowStored() throws Exception {
        // A month far ahead, so its partition devices_2031_03 does not exist yet and the update
        // has to create it before storing the row.
        long timestamp = new SimpleDateFormat("yyyy-MM-dd").parse("2031-03-15").getTime();
        Shared.model.updateDevice(renamed("partition-1", "Partition", 0), timestamp);
        assertEquals(1, TestServer.count("test_historical", "SELECT COUNT(*) FROM devices_2031_03 WHERE identifier = 'partition-1'"));
        // The new partition carries the autovacuum_vacuum_threshold storage option, read back from
        // pg_class.reloptions.
        assertEquals(1, TestServer.count("test_historical", "SELECT COUNT(*) FROM pg_class WHERE relname = 'devices_2031_03' AND 'autovacuum_vacuum_threshold=1000' = ANY(reloptions)"));
    }

    @Test
    void statusTimesOnlyIncreaseUnlessForced() throws Exception {
        Application device = TestServer.application("status-1", 102, "History");
        long base = System.currentTimeMillis() - 60000;
        device.setLastTimestampStatusUpdate(base);
        // A status time earlier than the last one is moved to one millisecond past it. Here base -
        // 10 becomes base + 1.
        Shared.model.updateDeviceStatus(device, base - 10);
        assertEquals(base + 1, device.getLastTimestampStatusUpdate());
        Shared.model.updateDeviceStatus(device, base + 100);
        assertEquals(base + 100, device.getLastTimestampStatusUpdate());
        // Both status updates reached the historical table, giving two rows for status-1.
        assertEquals(2, TestServer.count("test_historical", "SELECT COUNT(*) FROM devices WHERE identifier = 'status-1'"));
        // The forced update takes the earlier time exactly as given.
        Shared.model.forceUpdateDeviceStatus(device, base - 50);
        assertEquals(base - 50, device.getLastTimestampStatusUpdate());
    }
}
