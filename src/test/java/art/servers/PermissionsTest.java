/*
 * Stores three users in the timeless database: one under the encrypted form of its name, one under
 * its plain name and one named as a profile. It then checks the order in which
 * ControllerUserPermissions resolves a name, and that answers stay cached until its reload runs.
 * Each stored user holds one operation naming where it came from, so each assertion shows which
 * entry answered.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.user.User;
import art.library.model.devices.user.UserConfiguration;
import art.library.model.devices.user.UserPermission;
import art.library.utils.licence.Licence;
import art.servers.controller.ControllerUserPermissions;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        store(Licence.encrypt("alice"), "alice-encrypted");
        store("bob", "bob-plain");
        store("operators", "operators-profile");
    }

    /**
     * Wraps a single operation in a UserPermission inside the user's configuration.
     * timeless_updateOrAddObject replaces a user stored under the same identifier, which the
     * reload step relies on.
     */
    private static void store(String identifier, String operation) throws Exception {
        User user = new User(identifier);
        UserConfiguration configuration = new UserConfiguration();
        configuration.permissions = new UserPermission();
        configuration.permissions.operations.add(operation);
        user.configuration = configuration;
        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistenceTimeless(user));
    }

    @Test
    void aPermissionIsFoundByEncryptedThenPlainNameThenProfileAndCached() throws Exception {
        ControllerUserPermissions permissions = Shared.controllerUserPermissions;
        // Asked for alice, the controller finds the entry stored under the encrypted name.
        assertEquals(List.of("alice-encrypted"), permissions.getUserPermission("alice").operations);
        // Given a profile and a user, the user's own entry wins, and a user with no entry falls
        // back to the profile's.
        assertEquals(List.of("bob-plain"), permissions.getUserPermission("operators", "bob").operations);
        assertEquals(List.of("operators-profile"), permissions.getUserPermission("operators", "nobody").operations);
        // No entry under any form of the name, and no profile given, yields null.
        assertNull(permissions.getUserPermission("nobody"));
        // After bob's row is deleted, the same answer comes back, because it is served from the
        // cache.
        TestServer.update("test_timeless", "DELETE FROM devices WHERE identifier = 'bob'");
        assertEquals(List.of("bob-plain"), permissions.getUserPermission("bob").operations);

        // The five-minute reload: a user gone from the store loses the cached permission, the others are read again
        store(Licence.encrypt("alice"), "alice-changed");
        // reload is private, so it is called by reflection instead of waiting for the timed run.
        Method reload = ControllerUserPermissions.class.getDeclaredMethod("reload");
        reload.setAccessible(true);
        reload.invoke(permissions);
        assertEquals(List.of("alice-changed"), permissions.getUserPermission("alice").operations);
        // After reload, alice's changed entry is read, and bob, gone from the database, is dropped
        // from the cache.
        assertNull(permissions.getUserPermission("bob"));
    }
}
