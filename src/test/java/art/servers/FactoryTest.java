/*
 * Checks that adding a device to the shared model makes a controller appear for it, that adding
 * the same identifier again with changed information puts a different controller in its place, and
 * that deleting the device removes its controller. Controllers come and go after the model call
 * returns, so each step polls with TestServer.waitFor instead of checking at once.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.DeviceInformation;
import art.library.model.devices.application.ApplicationInformation;
import art.servers.controller.ControllerDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FactoryTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Turns the ServerException that getDeviceController throws for an absent controller into
     * null, so the polling lambdas can test for presence with a plain null check.
     */
    private static ControllerDevice controller(String identifier) {
        try {
            return Shared.getDeviceController(identifier);
        } catch (ServerException exception) {
            return null;
        }
    }

    @Test
    void eachDeviceGetsAControllerReplacedWhenItsInformationChangesAndRemovedWithIt() throws Exception {
        ApplicationInformation information = TestServer.application("factory-1", 301, "Factory").getDeviceInformation();
        Shared.model.addDevices(new DeviceInformation[] {information});
        assertTrue(TestServer.waitFor(12000, () -> controller("factory-1") != null));
        ControllerDevice first = controller("factory-1");
        // The controller holds the very device object the model returned, not a copy of it.
        assertSame(Shared.model.getDevice("factory-1"), first.getDevice());

        ApplicationInformation changed = TestServer.application("factory-1", 301, "Factory").getDeviceInformation();
        changed.name = "Changed";
        Shared.model.addDevices(new DeviceInformation[] {changed});
        // The comparison is by identity: the identifier must now map to a controller instance
        // other than the first.
        assertTrue(TestServer.waitFor(15000, () -> controller("factory-1") != null && controller("factory-1") != first));

        Shared.model.deleteDevices(new String[] {"factory-1"});
        // existsDeviceController is used here because getDeviceController would throw once the
        // controller is gone.
        assertTrue(TestServer.waitFor(12000, () -> !Shared.existsDeviceController("factory-1")));
    }
}
