/*
 * Checks Model's device registry on the shared test server. It covers loading and ordering of the
 * configured devices; lookups by identifier, number, group and timestamp; adding, cloning and
 * deleting with their database rows; restore from a snapshot; behaviour without a database
 * controller; and concurrent readers and mutex lookups. Tests that swap Shared.controllerDatabase
 * or Shared.restoreDevices put them back in finally, since later tests read the same static
 * fields.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;
import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationInformation;
import art.library.utils.synchro.Mutex;
import art.servers.controller.ControllerDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DevicesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static List<String> identifiers(Device[] devices, String... wanted) {
        // Keeps only the wanted identifiers, in the order of the given array, so the assertions
        // check the model's own order.
        return Arrays.stream(devices).map(Device::getIdentifier).filter(Arrays.asList(wanted)::contains).toList();
    }

    @Test
    void registryLoadsTheConfigurationSortedAndKeepsItInTheStore() throws Exception {
        Model model = Shared.model;
        // The order north-2, south-7, north-10 is not plain string order of the identifiers, which
        // would put north-10 before north-2.
        assertEquals(List.of("north-2", "south-7", "north-10"), identifiers(model.getDevices(), "north-2", "south-7", "north-10"));
        Device device = model.getDevice("south-7");
        assertEquals("127.0.0.1", device.information.serverAddress);
        assertEquals(27001, device.information.serverPortExternal);
        assertEquals("test", device.information.serverServiceName);
        // Lookup by class name and number returns the very instance held, not a copy.
        assertSame(device, model.getDevice(Application.class.getName(), 7));
        assertEquals(List.of("north-2", "north-10"), identifiers(model.getDevices("NORTH").toArray(new Device[0]), "north-2", "north-10"));
        assertEquals(List.of("south-7"), identifiers(model.getDevices(new String[] {"south"}), "south-7"));
        // Unknown identifiers are skipped rather than failing the lookup.
        assertEquals(List.of("north-10"), identifiers(model.getDevicesFromIdentifier(new String[] {"unknown", "north-10"}).toArray(new Device[0]), "north-10"));
        // Both "North" and "north" are listed, so getGroups keeps groups that differ only in case
        // as separate entries.
        assertTrue(model.getGroups().containsAll(List.of("North", "north", "South")));
        // Loaded devices are also written to the timeless database, one row each.
        assertEquals(1, TestServer.count("test_timeless", "SELECT COUNT(*) FROM devices WHERE identifier = 'south-7'"));
        // The snapshot written at the load is one JSON array of the devices
        Device[] snapshot = (Device[]) Serialization.deserialize(Application[].class, new File("test.devices.database.json"));
        assertEquals(List.of("north-2", "south-7", "north-10"), identifiers(snapshot, "north-2", "south-7", "north-10"));

        ApplicationInformation information = TestServer.application("added-5", 5, "East").getDeviceInformation();
        // added-5, created with number 5, is placed between north-2 and south-7 and has its
        // database row as soon as the call returns.
        model.addDevices(new DeviceInformation[] {information});
        assertEquals(List.of("north-2", "added-5", "south-7"), identifiers(model.getDevices(), "north-2", "added-5", "south-7"));
        assertEquals(1, TestServer.count("test_timeless", "SELECT COUNT(*) FROM devices WHERE identifier = 'added-5'"));
        Device clone = model.cloneDevice("added-5");
        // cloneDevice returns a separate object carrying the same information.
        assertNotSame(model.getDevice("added-5"), clone);
        assertEquals("East", clone.information.group);
        assertEquals(List.of("added-5"), identifiers(model.getDevicesCopy(), "added-5"));
        model.deleteDevices(new String[] {"added-5"});
        assertFalse(model.existsDevice("added-5"));
        // Deleting removes both the device from the model and its database row.
        assertEquals(0, TestServer.count("test_timeless", "SELECT COUNT(*) FROM devices WHERE identifier = 'added-5'"));
    }

    @Test
    void restoreModeKeepsOnlyThisListenersDevicesWithItsExternalAddress() throws Exception {
        Application kept = TestServer.application("restore-kept", 1, "Restore");
        Application other = TestServer.application("restore-other", 2, "Restore");
        other.information.serverPort = 17999;
        // The snapshot holds two devices, and only "other" has a different server port.
        Files.writeString(Path.of("test.restore.database.json"), "[" + Serialization.toPrettyString(kept) + "," + Serialization.toPrettyString(other) + "]");
        // No configuration file: nothing is added to the snapshot's devices
        Files.deleteIfExists(Path.of("test.restore.json"));
        // Set before building the model, which reads the flag while loading; reset in finally.
        Shared.restoreDevices = true;
        try {
            Model model = new Model(Shared.configuration, "restore", Application.class.getName(), ApplicationInformation.class.getName()) {};
            // Only the device matching this listener survives, and it gets the configured external
            // address and port.
            assertEquals(List.of("restore-kept"), Arrays.stream(model.getDevices()).map(Device::getIdentifier).toList());
            assertEquals("10.0.0.1", model.getDevice("restore-kept").information.serverAddressExternal);
            assertEquals(27001, model.getDevice("restore-kept").information.serverPortExternal);
        } finally {
            Shared.restoreDevices = false;
        }
    }

    @Test
    void devicesChangedAfterATimestampAreStrictlyNewer() {
        Device device = Shared.model.getDevice(Application.class.getName(), 2);
        long timestamp = device.getLastTimestampUpdate();
        // A device is returned for a timestamp one below its last update but not for the update
        // time itself, both for all devices and for one identifier.
        assertEquals(List.of("north-2"), identifiers(Shared.model.getDevices(timestamp - 1), "north-2"));
        assertEquals(List.of(), identifiers(Shared.model.getDevices(timestamp), "north-2"));
        assertEquals(1, Shared.model.getDevices("north-2", timestamp - 1).length);
        assertEquals(0, Shared.model.getDevices("north-2", timestamp).length);
    }

    @Test
    void deleteDevicesCountsTheFailuresIntoOneException() {
        ControllerDatabase database = Shared.controllerDatabase;
        // With no database controller each deletion fails; the failures come back as one
        // java.rmi.ServerException, not this package's ServerException, and both devices stay in
        // the model.
        Shared.controllerDatabase = null;
        try {
            assertThrows(java.rmi.ServerException.class, () -> Shared.model.deleteDevices(new String[] {"north-2", "south-7"}));
        } finally {
            Shared.controllerDatabase = database;
        }
        assertTrue(Shared.model.existsDevice("north-2"));
        assertTrue(Shared.model.existsDevice("south-7"));
    }

    @Test
    void withoutADatabaseControllerAddDevicesStillChangesAndAdds() throws Exception {
        Model model = Shared.model;
        model.addDevices(new DeviceInformation[] {TestServer.application("added-6", 6, "East").getDeviceInformation()});
        ControllerDatabase database = Shared.controllerDatabase;
        // Without a database controller, the second call still replaces added-6, now in group
        // West, and adds added-8, as the assertions below show.
        Shared.controllerDatabase = null;
        try {
            model.addDevices(new DeviceInformation[] {TestServer.application("added-6", 6, "West").getDeviceInformation(), TestServer.application("added-8", 8, "East").getDeviceInformation()});
        } finally {
            Shared.controllerDatabase = database;
        }
        assertEquals("West", model.getDevice("added-6").information.group);
        assertTrue(model.existsDevice("added-8"));
        // Cleanup runs with the database controller back in place.
        model.deleteDevices(new String[] {"added-6", "added-8"});
    }

    @Test
    void readersGoOnWhileUnknownDevicesJoinAndEachIdentifierHasOneMutex() throws Exception {
        AtomicBoolean joining = new AtomicBoolean(true);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The reader keeps calling getDevices(0L) while twenty unknown devices join through
        // updateDevice; any exception it hits is kept and must be null at the end.
        Thread reader = new Thread(() -> {
            while (joining.get()) {
                try {
                    Shared.model.getDevices(0L);
                } catch (Exception exception) {
                    failure.set(exception);
                }
            }
        });
        reader.start();
        String[] identifiers = new String[20];
        for (int i = 0; i < identifiers.length; i++) {
            identifiers[i] = "joining-" + i;
            Shared.model.updateDevice(TestServer.application(identifiers[i], 300 + i, "Joining"));
        }
        joining.set(false);
        // Joining the reader before the check makes its last recorded failure visible here.
        reader.join();
        Shared.model.deleteDevices(identifiers);
        assertNull(failure.get());

        Mutex[][] mutexes = new Mutex[4][10000];
        // The barrier releases all four threads together, so their getMutex calls for the same
        // names overlap.
        CyclicBarrier start = new CyclicBarrier(mutexes.length);
        Thread[] threads = new Thread[mutexes.length];
        for (int t = 0; t < threads.length; t++) {
            Mutex[] got = mutexes[t];
            threads[t] = new Thread(() -> {
                try {
                    start.await();
                } catch (Exception exception) {
                }
                for (int i = 0; i < got.length; i++) {
                    got[i] = Shared.model.getMutex("mutex-" + i);
                }
            });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        // Every thread must have received the same Mutex object for each of the 10000 names.
        for (int i = 0; i < mutexes[0].length; i++) {
            for (Mutex[] got : mutexes) {
                assertSame(mutexes[0][i], got[i], "mutex-" + i);
            }
        }
    }
}
