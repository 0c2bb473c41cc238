/*
 * Checks the Shared lookups of running device controllers and the per-user permission map.
 * Controllers start after the server does, so the setup first waits until north-2 has one.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.model.devices.Device;
import art.library.model.devices.application.Application;
import art.library.model.devices.user.UserPermission;
import art.servers.controller.ControllerDevice;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LookupsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        assertTrue(TestServer.waitFor(12000, () -> Shared.existsDeviceController("north-2")));
    }

    @Test
    void runningDeviceControllersAreFoundAndAMissingOneThrows() throws Exception {
        Device device = Shared.model.getDevice("north-2");
        // The same controller is reached by device, by identifier and by type name with number, as
        // the assertSame calls below require.
        ControllerDevice controller = Shared.getDeviceController(device);
        assertSame(device, controller.getDevice());
        assertSame(controller, Shared.getDeviceController("north-2"));
        // The type-and-number lookup takes the lowercased Application class name and the number 2.
        assertSame(controller, Shared.getDeviceController(Application.class.getName().toLowerCase(), 2));
        assertTrue(Shared.getDeviceControllers().contains(controller));
        assertTrue(Shared.existsDeviceController(device));
        assertFalse(Shared.existsDeviceController("missing"));
        // Unlike existsDeviceController, which answers false, getDeviceController throws for a
        // controller that is not there.
        assertThrows(ServerException.class, () -> Shared.getDeviceController("missing"));
        // A type and number with no controller throws as well.
        assertThrows(ServerException.class, () -> Shared.getDeviceController(Application.class.getName(), 999));

        UserPermission permission = new UserPermission();
        Shared.setUserPermission("operator", permission);
        assertSame(permission, Shared.getUserPermission("operator"));
        // A user that was never set gives null rather than an exception.
        assertNull(Shared.getUserPermission("visitor"));
    }
}
