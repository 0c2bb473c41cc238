/*
 * Exercises ControllerDatabase against the test server's timeless and historical databases. One
 * test goes through the add, exist, update, get and delete calls and checks the rows with direct
 * counts. The other builds its own controller with a PL/SQL script list and one unreachable
 * database, to check when scripts run again and that failures are traced.
 */
package art.servers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.DevicePersistenceHistorical;
import art.library.model.devices.DevicePersistenceTimeless;
import art.library.model.devices.application.Application;
import art.library.persistence.PersistenceDatabaseParameters;
import art.servers.controller.ControllerDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseTest {

    /**
     * The persistence class names are passed as the type argument of the get and exist calls.
     */
    private static final String TIMELESS = DevicePersistenceTimeless.class.getName();
    private static final String HISTORICAL = DevicePersistenceHistorical.class.getName();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    private static long rows(String database, String identifier) throws Exception {
        // Counts rows of the devices table in the named database directly, bypassing the
        // controller.
        return TestServer.count(database, "SELECT COUNT(*) FROM devices WHERE identifier = '" + identifier + "'");
    }

    @Test
    void theAreasAreOpenAndEveryCallReachesTheDatabase() throws Exception {
        ControllerDatabase database = Shared.controllerDatabase;
        Application device = TestServer.application("database-1", 201, "Database");
        device.setLastTimestampUpdate(System.currentTimeMillis());
        database.timeless_addObject(new DevicePersistenceTimeless(device));
        assertTrue(database.timeless_existObject(new DevicePersistenceTimeless(device)));
        device.information.name = "Updated";
        database.timeless_updateObject(new DevicePersistenceTimeless(device));
        assertEquals("Updated", DevicePersistenceTimeless.getDevices(database.timeless_getObject(TIMELESS, "identifier = 'database-1'")).get(0).information.name);
        database.timeless_deleteObject(new DevicePersistenceTimeless(device));
        assertFalse(database.timeless_existObject(TIMELESS, "identifier = 'database-1'"));
        // The write may finish after the asynchronous call returns, so the row is polled for up to
        // five seconds instead of counted at once.
        database.timeless_updateOrAddObject_asynchronous(new DevicePersistenceTimeless(device));
        assertTrue(TestServer.waitFor(5000, () -> {
            try {
                return rows("test_timeless", "database-1") == 1;
            } catch (Exception exception) {
                return false;
            }
        }));
        database.timeless_deleteObject(TIMELESS, "identifier = 'database-1'");
        assertEquals(0, rows("test_timeless", "database-1"));

        // Two addOrUpdate calls with the same timestamp leave one row, which holds the second
        // name.
        database.historical_addOrUpdateObject(new DevicePersistenceHistorical(device));
        device.information.name = "Again";
        database.historical_addOrUpdateObject(new DevicePersistenceHistorical(device));
        assertEquals(List.of("Again"), DevicePersistenceHistorical.getDevices(database.historical_getObject(HISTORICAL, "identifier = 'database-1'", 0)).stream().map(stored -> stored.information.name).toList());
        // A timestamp one millisecond later makes the next add a separate row, hence the two rows
        // below.
        device.setLastTimestampUpdate(device.getLastTimestampUpdate() + 1);
        database.historical_addObject(new DevicePersistenceHistorical(device));
        assertEquals(2, database.historical_getObject(HISTORICAL, "identifier = 'database-1'").size());
        // With a third argument of 1, the same filter yields a single row in both the full and the
        // summary query.
        assertEquals(1, database.historical_getObject(HISTORICAL, "identifier = 'database-1'", 1).size());
        assertEquals(1, database.historical_getObject_Summary(HISTORICAL, "identifier = 'database-1'", 1).size());
        // historical_update runs raw SQL, here removing both rows so later runs start clean.
        database.historical_update("DELETE FROM devices WHERE identifier = 'database-1'");
        assertEquals(0, rows("test_historical", "database-1"));
    }

    @Test
    void eachPlsqlScriptRunsOnceAFileAgainWhenItChangesAndFailuresAreTraced() throws Exception {
        // Removes marker rows left by earlier runs so the counts start at zero.
        TestServer.update("test_historical", "DELETE FROM eventstrolley WHERE activation = -1");
        Path file = Files.createTempFile("probe", ".sql");
        // The script inserts one marker row with activation -1, so each run of it adds one row.
        Files.writeString(file, "INSERT INTO eventstrolley (activation, type, value) VALUES (-1, 0, '{}');");
        PersistenceDatabaseParameters parameters = (PersistenceDatabaseParameters)Serialization.deserialize(PersistenceDatabaseParameters.class, "{\"area\": \"Historical\", \"connectionString\": \"jdbc:postgresql://127.0.0.1:5433/test_historical\", "
                + "\"user\": \"art\", \"password\": \"art\", \"superUser\": \"enc:YXJ0X2FkbWlu\", \"superPassword\": \"enc:YXJ0X2FkbWlu\"}");
        // The resource script runs first; the file is older than that run and still runs
        parameters.PLSQL = List.of("sql/historical.sql", file.toString());
        // A copy pointing at an unreachable database gives the controller one area it cannot
        // connect to.
        PersistenceDatabaseParameters unreachable = (PersistenceDatabaseParameters)Serialization.clone(parameters);
        unreachable.connectionString = "jdbc:postgresql://127.0.0.1:1/nowhere";
        ControllerDatabase database = new ControllerDatabase(List.of(parameters, unreachable));
        try {
            // The row is already there right after construction, so the scripts run while the
            // controller is built.
            assertEquals(1, TestServer.count("test_historical", "SELECT COUNT(*) FROM eventstrolley WHERE activation = -1"));
            Thread.sleep(6000);
            // Six seconds later the count is unchanged: an unmodified file is not run again.
            assertEquals(1, TestServer.count("test_historical", "SELECT COUNT(*) FROM eventstrolley WHERE activation = -1"));
            // Moving the modification time a minute ahead marks the file as changed, and a second
            // row is then awaited for up to twelve seconds.
            new File(file.toString()).setLastModified(System.currentTimeMillis() + 60000);
            assertTrue(TestServer.waitFor(12000, () -> {
                try {
                    return TestServer.count("test_historical", "SELECT COUNT(*) FROM eventstrolley WHERE activation = -1") == 2;
                } catch (Exception exception) {
                    return false;
                }
            }));
            // Both the connection failure of the unreachable copy and the update naming the file
            // are written to the traces table.
            assertTrue(TestServer.count("test_historical", "SELECT COUNT(*) FROM traces WHERE type = 3 AND value LIKE '%Connecting%127.0.0.1:1/nowhere%'") > 0);
            assertTrue(TestServer.count("test_historical", "SELECT COUNT(*) FROM traces WHERE type = 3 AND value LIKE '%Updating%" + file.getFileName() + "%'") > 0);
        } finally {
            // Closed in finally so the extra controller is closed even when an assertion fails.
            database.close();
        }
    }
}
